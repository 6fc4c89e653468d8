/*
 * Checks the slow-request log of till A. A separate JDBC transaction locks an item row, so a
 * concurrent PUT to it waits about 600 ms. The log file for today must then hold the header and a
 * row for that PUT of at least 500 ms. A later quick GET must add no line.
 */
package bg.market.replication.timing;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.example.Till;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** The slow-request log of the example host (slow-ms 250 there). */
class ServiceTimingTest {

    @Test
    void aSlowRequestLeavesARowAndAFastOneNone() throws Exception {
        Till a = Till.a();
        UUID item = UUID.randomUUID();
        // The item is created first so there is a row for the lock to hold.
        a.send("PUT", "/items/" + item, "{\"name\":\"Мляко\"}");
        ServiceTimingLog log = a.bean(ServiceTimingLog.class);

        // The item's row is held, so the next write waits for it.
        try (Connection held = a.jdbc().getDataSource().getConnection(); Statement sql = held.createStatement()) {
            held.setAutoCommit(false);
            // With auto-commit off, FOR UPDATE keeps the row lock until the commit below.
            sql.execute("SELECT 1 FROM item WHERE id = '" + item + "' FOR UPDATE");
            // The PUT runs on another thread because this thread must stay free to commit and
            // release the lock.
            var slow = CompletableFuture.supplyAsync(() -> a.send("PUT", "/items/" + item, "{\"name\":\"Айрян\"}"));
            // 600 ms is well past the 250 ms threshold. The 500 ms check in slowEnough leaves room
            // for timing jitter.
            Thread.sleep(600);
            held.commit();
            assertThat(slow.get().statusCode()).isEqualTo(200);
        }
        // flush is called before reading so that queued rows are in the file.
        log.flush();
        Path today = log.fileOf(LocalDate.now());
        List<String> rows = Files.readAllLines(today);
        assertThat(rows.get(0)).isEqualTo(ServiceTimingLog.HEADER);
        // The row ends with the fields in, PUT, an empty field, the templated path /items/{id},
        // 200 and the elapsed milliseconds.
        assertThat(rows).anyMatch(row -> row.matches(".*,in,PUT,,/items/\\{id\\},200,\\d+") && slowEnough(row));

        a.send("GET", "/items/" + item, null);
        log.flush();

        // An unchanged line count shows the fast GET added no row.
        assertThat(Files.readAllLines(today)).hasSameSizeAs(rows);
    }

    private static boolean slowEnough(String row) {
        // The last comma-separated field is read as the elapsed milliseconds.
        return Long.parseLong(row.substring(row.lastIndexOf(',') + 1)) >= 500;
    }
}
