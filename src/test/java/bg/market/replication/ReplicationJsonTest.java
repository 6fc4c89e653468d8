/*
 * Round-trips values through ReplicationJson.mapper() to pin down its formats. Instants come back
 * as ISO text with microseconds kept, and prices come back as BigDecimal with their scale.
 * ChangeRecord and PeerClient.ChangePage read back equal to what was written. A NodeIdentity built
 * twice on one home directory gives the same id, and that id matches the allowed pattern.
 */
package bg.market.replication;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.core.type.TypeReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplicationJsonTest {

    @Test
    void payloadValuesComeBackAsTextThatPostgresCasts() throws Exception {
        // The fraction has six digits, so any loss of microseconds would show in the text compared
        // below.
        Instant at = Instant.parse("2026-06-07T14:32:10.123456Z");
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("at", at);
        payload.put("price", new BigDecimal("0.10"));

        Map<String, Object> read = ReplicationJson.mapper().readValue(
                ReplicationJson.mapper().writeValueAsString(payload), new TypeReference<Map<String, Object>>() {});

        // A map has no target type, so the instant comes back as the text that was written.
        assertThat(read.get("at")).isEqualTo("2026-06-07T14:32:10.123456Z");
        assertThat(read.get("price")).isInstanceOf(BigDecimal.class);
        // The scale is kept, so 0.10 does not become 0.1.
        assertThat(((BigDecimal) read.get("price")).toPlainString()).isEqualTo("0.10");
    }

    @Test
    void recordsReadBackEqual() throws Exception {
        ChangeRecord change = new ChangeRecord(UUID.randomUUID(), "till-a", 7L, 3L, "item", UUID.randomUUID(),
                ChangeOperation.UPSERT, "{\"name\":\"Вода\"}", Instant.parse("2026-01-02T03:04:05.000006Z"), "ана");
        PeerClient.ChangePage page = new PeerClient.ChangePage("till-a", "c1", "example", "log", Instant.now(),
                List.of(change), 7L, 3L, false);

        String json = ReplicationJson.mapper().writeValueAsString(page);

        // Record equality covers every component, so a dropped or renamed field fails here.
        assertThat(ReplicationJson.mapper().readValue(json, PeerClient.ChangePage.class)).isEqualTo(page);
        assertThat(ReplicationJson.mapper().readValue(ReplicationJson.mapper().writeValueAsString(change),
                ChangeRecord.class)).isEqualTo(change);
    }

    @Test
    void aTillKeepsItsIdAcrossRestarts(@TempDir Path home) {
        String first = new NodeIdentity(new ReplicationHome(home.toString())).nodeId();

        // A second identity on the same home must read the stored id, not make a new one.
        assertThat(new NodeIdentity(new ReplicationHome(home.toString())).nodeId()).isEqualTo(first);
        // The id is 1 to 64 characters of letters, digits, dot, underscore or hyphen.
        assertThat(first).matches("[A-Za-z0-9._-]{1,64}");
    }
}
