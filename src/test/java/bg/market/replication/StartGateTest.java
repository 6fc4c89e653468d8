/*
 * Checks till A's StartGate. After begin and catchUpFailed, a PUT gets 503 and is not stored, and
 * the status endpoint's lastCycleError carries the failure message. After caughtUp, the same PUT
 * succeeds and the replicationStartGateHealthIndicator reports the gate as open.
 */
package bg.market.replication;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.example.Till;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.health.HealthIndicator;

class StartGateTest {

    @Test
    void writesGet503WhileTheStartCatchUpFails() throws Exception {
        Till a = Till.a();
        StartGate gate = a.bean(StartGate.class);
        UUID item = UUID.randomUUID();
        String json = "{\"name\":\"Хляб\",\"price\":1.10}";
        gate.begin();
        try {
            gate.catchUpFailed("новите колони на [item] не се записаха");

            assertThat(a.send("PUT", "/items/" + item, json).statusCode()).isEqualTo(503);
            // The 404 shows the refused PUT stored nothing.
            assertThat(a.send("GET", "/items/" + item, null).statusCode()).isEqualTo(404);
            String error = ReplicationJson.mapper().readTree(a.send("GET", "/api/replication/status", null).body())
                    .path("lastCycleError").asText();
            assertThat(error).contains("новите колони на [item] не се записаха").contains("записи").contains("1");
        } finally {
            // The gate is reopened in finally so a failed assertion does not leave later writes on
            // this till refused with 503.
            gate.caughtUp();
        }

        assertThat(a.send("PUT", "/items/" + item, json).statusCode()).isEqualTo(200);
        HealthIndicator health = (HealthIndicator) a.bean("replicationStartGateHealthIndicator");
        assertThat(health.health().getDetails()).containsEntry("startGate", "open");
    }
}
