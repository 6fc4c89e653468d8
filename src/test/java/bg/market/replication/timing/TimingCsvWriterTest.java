/*
 * Tests TimingCsvWriter on a temporary directory with a fixed UTC clock. Rows passed to offer
 * reach the day file only after drain, and a new file starts with the header. clean(day) deletes
 * files older than the keep-days limit. Past the byte cap it deletes the oldest days first but
 * leaves today's file whole.
 */
package bg.market.replication.timing;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the timing log's files. */
class TimingCsvWriterTest {

    private static final LocalDate TODAY = LocalDate.of(2026, 6, 10);
    /**
     * The clock's instant falls on TODAY in UTC, so drained rows land in TODAY's file.
     */
    private static final Clock CLOCK = Clock.fixed(Instant.parse("2026-06-10T12:00:00Z"), ZoneOffset.UTC);

    @Test
    void aNewFileStartsWithTheHeader(@TempDir Path dir) throws Exception {
        TimingCsvWriter writer = new TimingCsvWriter(dir, "svc", "h1,h2", 14, 1_000_000, 10, CLOCK);

        writer.offer(CLOCK.millis(), "in,GET");
        writer.offer(CLOCK.millis(), "in,PUT");
        writer.drain();

        // Each row is prefixed with its offer time in milliseconds, formatted as local date-time
        // with millisecond precision.
        assertThat(Files.readAllLines(writer.fileOf(TODAY)))
                .containsExactly("h1,h2", "2026-06-10T12:00:00.000,in,GET", "2026-06-10T12:00:00.000,in,PUT");
    }

    @Test
    void daysPastKeepDaysAreDeleted(@TempDir Path dir) throws Exception {
        // With 3 kept days, a file 3 days old is deleted and one 2 days old stays.
        TimingCsvWriter writer = new TimingCsvWriter(dir, "svc", "h", 3, 1_000_000, 10, CLOCK);
        Path old = day(writer, TODAY.minusDays(3), 10);
        Path kept = day(writer, TODAY.minusDays(2), 10);

        writer.clean(TODAY);

        assertThat(old).doesNotExist();
        assertThat(kept).exists();
    }

    @Test
    void pastTheCapOlderDaysGoFirstAndTodayStaysWhole(@TempDir Path dir) throws Exception {
        // Cap of 250 bytes with three 100-byte files, 300 bytes in all. Removing the oldest leaves
        // 200, which is the value clean returns here.
        TimingCsvWriter writer = new TimingCsvWriter(dir, "svc", "h", 14, 250, 10, CLOCK);
        Path oldest = day(writer, TODAY.minusDays(2), 100);
        Path yesterday = day(writer, TODAY.minusDays(1), 100);
        Path today = day(writer, TODAY, 100);

        assertThat(writer.clean(TODAY)).isEqualTo(200);
        assertThat(oldest).doesNotExist();
        assertThat(yesterday).exists();

        // Today alone now holds 300 bytes, over the cap. clean deletes yesterday but must not cut
        // today's file.
        Files.write(today, new byte[300]);
        writer.clean(TODAY);

        assertThat(yesterday).doesNotExist();
        assertThat(today).hasSize(300);
    }

    /**
     * Writes a file of the given number of zero bytes at the writer's path for that day, so only
     * its size and age matter to clean.
     */
    private static Path day(TimingCsvWriter writer, LocalDate day, int bytes) throws Exception {
        Path file = writer.fileOf(day);
        Files.write(file, new byte[bytes]);
        return file;
    }
}
