/*
 * Tests the home-directory files on their own, each in a fresh temp directory with no running
 * till. The revoked list applies only to the cluster that published it. A till that leaves and
 * returns keeps its founder or joined role. Replacing peer addresses keeps each peer's per-service
 * URLs and drops peers that are not in the new set.
 */
package bg.market.replication;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The revoked list and the membership file. */
class MembershipFilesTest {

    @Test
    void aPublishedListHoldsForTheSameClusterOnly(@TempDir Path home) {
        // A fresh home has no cluster.properties, so this ClusterConfig starts as a founder of its
        // own cluster.
        ClusterConfig cluster = cluster(home);
        RevokedNodeCheck check = new RevokedNodeCheck(new ReplicationHome(home.toString()), cluster);

        check.publish(List.of(new RevokedNodeCheck.Revoked("till-x", "2026-06-07T12:00:00Z", "Управител")));

        assertThat(check.find("till-x")).contains(
                new RevokedNodeCheck.Revoked("till-x", "2026-06-07T12:00:00Z", "Управител"));
        assertThat(check.isRevoked("till-y")).isFalse();

        // After switching to another cluster, the same list no longer revokes till-x.
        cluster.adoptJoined("another-cluster", new byte[] {1, 2, 3});

        assertThat(check.isRevoked("till-x")).isFalse();
    }

    @Test
    void aTillThatLeavesAndReturnsKeepsItsRole(@TempDir Path home) {
        ClusterConfig cluster = cluster(home);
        assertThat(cluster.current().role()).isEqualTo(ClusterConfig.FOUNDER);

        // removed() is true because the till was a member before leaving.
        assertThat(cluster.leave("out", "Управител", "2026-06-07T12:00:00Z").removed()).isTrue();
        assertThat(cluster.returnToGroup(null).role()).isEqualTo(ClusterConfig.FOUNDER);
        // The leave timestamp is remembered, so the till reports that it came back from that time.
        assertThat(cluster.cameBackFrom("2026-06-07T12:00:00Z")).isTrue();

        cluster.adoptJoined("c2", new byte[] {4, 5});
        // The leave here uses the two-argument form, with no time.
        cluster.leave("out", null);
        // A till that was joined stays joined after returning.
        assertThat(cluster.returnToGroup(null).role()).isEqualTo(ClusterConfig.JOINED);
    }

    @Test
    void newPeerAddressesKeepThePeersUrlsPerService(@TempDir Path home) throws Exception {
        ReplicationHome replicationHome = new ReplicationHome(home.toString());
        Files.writeString(home.resolve("node.properties"), "nodeId=till-a\n");
        // till-b has an address and a per-service URL for stock. till-c has only an address.
        Files.writeString(home.resolve(PeerDirectory.FILE), "peer.till-b.address=http://127.0.0.1:1\n"
                + "peer.till-b.url.stock=http://127.0.0.1:2/api/replication\npeer.till-c.address=relay\n");
        PeerDirectory peers = new PeerDirectory(replicationHome, new NodeIdentity(replicationHome),
                "http://127.0.0.1:8080", new RevokedNodeCheck(replicationHome, cluster(home)));

        // The new map lists only till-b, with a new address.
        peers.replaceAll(Map.of("till-b", "http://127.0.0.1:3"));

        // till-c is gone, till-b has the new address, and its stock URL is kept.
        assertThat(peers.all()).singleElement().isEqualTo(new PeerDirectory.Peer("till-b", "http://127.0.0.1:3",
                Map.of("stock", "http://127.0.0.1:2/api/replication")));
    }

    /**
     * Builds a ClusterConfig on the given home with a NodeIdentity read from the same home.
     */
    private static ClusterConfig cluster(Path home) {
        ReplicationHome replicationHome = new ReplicationHome(home.toString());
        return new ClusterConfig(replicationHome, new NodeIdentity(replicationHome));
    }
}
