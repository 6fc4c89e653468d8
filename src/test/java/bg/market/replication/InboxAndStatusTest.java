/*
 * Parks an item change that waits for a category which never arrives. It then drives the operator
 * endpoints for retrying and dismissing inbox entries, and reads the status JSON. Retry and
 * dismiss answer 204 for a parked change and 404 for an unknown id. Dismissing removes the inbox
 * entry while the change stays in the change log.
 */
package bg.market.replication;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.example.Till;

import java.time.Instant;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** The operator's inbox actions and status view. */
class InboxAndStatusTest {

    @Test
    void aParkedChangeIsRetriedAndDismissed() {
        Till a = Till.a();
        ChangeRecord parked = parked(a);

        // Retry is accepted, but the pull round cannot apply the change because its category is
        // still missing, so the entry remains.
        assertThat(a.send("POST", "/api/replication/inbox/" + parked.id() + "/retry", null).statusCode()).isEqualTo(204);
        a.pull();
        assertThat(a.bean(ReplicationStore.class).inboxItem(parked.id())).isPresent();

        assertThat(a.send("POST", "/api/replication/inbox/" + parked.id() + "/dismiss", null).statusCode()).isEqualTo(204);
        assertThat(a.bean(ReplicationStore.class).inboxItem(parked.id())).isEmpty();
        // Dismissing clears the inbox entry only. The change id is still known to the change log.
        assertThat(a.bean(ChangeLog.class).exists(parked.id())).isTrue();

        UUID unknown = UUID.randomUUID();
        // An id with no inbox entry answers 404 for both actions.
        assertThat(a.send("POST", "/api/replication/inbox/" + unknown + "/retry", null).statusCode()).isEqualTo(404);
        assertThat(a.send("POST", "/api/replication/inbox/" + unknown + "/dismiss", null).statusCode()).isEqualTo(404);
    }

    @Test
    void theStatusViewShowsThePeerAParkedChangeAndAPendingBinary() throws Exception {
        Till a = Till.a();
        ChangeRecord parked = parked(a);
        UUID item = UUID.randomUUID();
        // An item with only a photo hash from till-x leaves a pending binary, so pendingBinaries
        // is above zero.
        a.bean(ChangeApplier.class).apply(ApplyRulesTest.change("till-x", "item", item,
                "\"photo\":{\"$binaryLength\":1,\"$binarySha256\":\"" + RowSnapshot.sha256(new byte[] {9}) + "\"}",
                Instant.now(), null), "till-x");

        JsonNode status = ReplicationJson.mapper().readTree(a.send("GET", "/api/replication/status", null).body());

        // till-b is listed because the shared founder has the joined till as its peer.
        assertThat(status.path("peers").findValuesAsText("nodeId")).contains("till-b");
        assertThat(status.path("problems").findValuesAsText("changeId")).contains(parked.id().toString());
        assertThat(status.path("waiting").asInt()).isPositive();
        assertThat(status.path("pendingBinaries").asInt()).isPositive();
    }

    /** A change parked in the inbox: it waits for a category that never comes. */
    private static ChangeRecord parked(Till till) {
        ChangeRecord change = ApplyRulesTest.change("till-x", "item", UUID.randomUUID(),
                "\"category\":\"" + UUID.randomUUID() + "\"", Instant.now(), null);
        // Any category id that was never written makes the change WAITING.
        assertThat(till.bean(ChangeApplier.class).apply(change, "till-x")).isEqualTo(ChangeApplier.Outcome.WAITING);
        return change;
    }
}
