/*
 * Tests the signed exchange between tills on /api/replication, with requests sent through each
 * till's send helper, its ReplicationSigner or PeerClient beans, or its pull. A request is refused
 * with 401 and X-Replication-Refusal BAD_SIGNATURE when it has no headers, a signature that is not
 * the request's HMAC, headers signed for another path, or a correct signature with an hour-old
 * time. Later tests cover peer info, revocation and secret rotation. The revocation test's finally
 * block undoes the revocation, the removal and the cursor failure so later pulls run as before.
 */
package bg.market.replication;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.example.Till;
import bg.market.replication.web.ReplicationSigner;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The signed exchange between tills and the guard in front of /api/replication. */
class SignedExchangeTest {

    @Test
    void unsignedWronglySignedAndForeignRequestsAreRefused() throws Exception {
        Till a = Till.a();
        String cluster = a.bean(ClusterConfig.class).current().clusterId();

        assertBadSignature(a.send("GET", "/api/replication/changes", null));
        // All four replication headers are present, but the signature value is not the HMAC of
        // this request.
        assertBadSignature(a.send("GET", "/api/replication/changes", null, "X-Replication-Cluster", cluster,
                "X-Replication-Node", "till-b", "X-Replication-Time", Instant.now().toString(),
                "X-Replication-Signature", "bm90IGEgc2lnbmF0dXJl"));
        // Signed for another path.
        var signedElsewhere = Till.b().bean(ReplicationSigner.class)
                .requestHeaders("example", "GET", "/peer-info", null, new byte[0]);
        // B's signer made these headers for /peer-info, not /changes. The map is flattened into
        // alternating name and value strings, the form the varargs of send expect.
        assertBadSignature(a.send("GET", "/api/replication/changes", null, signedElsewhere.entrySet().stream()
                .flatMap(header -> java.util.stream.Stream.of(header.getKey(), header.getValue()))
                .toArray(String[]::new)));
        // Signed rightly, an hour ago: a captured request sent again later.
        String hourAgo = Instant.now().minus(Duration.ofHours(1)).toString();
        // The signature is rebuilt with A's current cluster secret. Its string is the
        // newline-joined fields: "request", cluster, node, time, service, method, the path below
        // /api/replication, an empty field where requestHeaders takes null, and the SHA-256 of the
        // empty body. Only the hour-old time should make it fail.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(a.bean(ClusterConfig.class).current().secret(), "HmacSHA256"));
        byte[] signature = mac.doFinal(String.join("\n", "request", cluster, "till-b", hourAgo, "example", "GET",
                "/changes", "", RowSnapshot.sha256(new byte[0])).getBytes(StandardCharsets.UTF_8));
        assertBadSignature(a.send("GET", "/api/replication/changes", null, "X-Replication-Cluster", cluster,
                "X-Replication-Node", "till-b", "X-Replication-Time", hourAgo,
                "X-Replication-Signature", Base64.getEncoder().encodeToString(signature)));

        // The status endpoint must answer 403 to a request carrying X-Forwarded-For, and 200 to
        // the same request without it.
        assertThat(a.send("GET", "/api/replication/status", null, "X-Forwarded-For", "203.0.113.7").statusCode())
                .isEqualTo(403);
        assertThat(a.send("GET", "/api/replication/status", null).statusCode()).isEqualTo(200);
    }

    @Test
    void aTillAsksAnotherForItsPeerInfo() throws Exception {
        Till a = Till.a();

        // B signs a request to A's replication base URL and gets the raw JSON answer back as
        // bytes.
        byte[] answer = Till.b().bean(PeerClient.class).peerInfo("till-a", a.url("/api/replication"));

        PeerClient.NodeInfo info = ReplicationJson.mapper().readValue(answer, PeerClient.NodeInfo.class);
        assertThat(info.nodeId()).isEqualTo("till-a");
        // The logId in the answer must be the one A's ClusterMembership reports.
        assertThat(info.logId()).isEqualTo(a.bean(ClusterMembership.class).logId());
    }

    @Test
    void aRemovedTillGetsASignedRefusalAndLeavesTheGroup() {
        Till a = Till.a();
        Till b = Till.b();
        RevokedNodeCheck revoked = a.bean(RevokedNodeCheck.class);
        // A publishes till-b as revoked. B's next pull from A must mark B's config as removed and
        // leave the refusal text in B's cursor for till-a.
        revoked.publish(List.of(new RevokedNodeCheck.Revoked("till-b", Instant.now().toString(), "Управител")));
        try {
            b.pull();

            assertThat(b.bean(ClusterConfig.class).current().removed()).isTrue();
            assertThat(b.bean(ReplicationStore.class).cursor("till-a").lastError()).contains("премахната");
        } finally {
            // The empty list lifts the revocation, and returnToGroup clears B's removed state.
            revoked.publish(List.of());
            b.bean(ClusterConfig.class).returnToGroup(null);
            // B's cursor for A without its failure, so the next pull is not held back.
            b.jdbc().update("UPDATE replication_cursors SET last_error = NULL, consecutive_failures = 0 "
                    + "WHERE peer_node_id = 'till-a'");
        }
    }

    @Test
    void afterARotationOnOneTillBothStillPullFromEachOther() {
        Till a = Till.a();
        Till b = Till.b();
        byte[] next = new byte[32];
        new SecureRandom().nextBytes(next);
        ClusterConfig config = a.bean(ClusterConfig.class);
        // Only A moves to a fresh random 32-byte secret with the next epoch. Each till must still
        // pull the category just made on the other.
        config.rotateTo(next, config.secretEpoch() + 1, Instant.now().plus(Duration.ofHours(1)));
        UUID onA = ChangeCaptureTest.category(a);
        UUID onB = ChangeCaptureTest.category(b);

        a.pull();
        b.pull();

        // Exactly one row per pulled category id is expected on the receiving till.
        assertThat(count(b, onA)).isEqualTo(1);
        assertThat(count(a, onB)).isEqualTo(1);
    }

    private static int count(Till till, UUID category) {
        return till.jdbc().queryForObject("SELECT COUNT(*) FROM category WHERE id = ?", Integer.class, category);
    }

    /**
     * Both the 401 status and the BAD_SIGNATURE refusal header must be present.
     */
    private static void assertBadSignature(HttpResponse<String> response) {
        assertThat(response.statusCode()).isEqualTo(401);
        assertThat(response.headers().firstValue("X-Replication-Refusal")).contains("BAD_SIGNATURE");
    }
}
