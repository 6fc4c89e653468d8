package bg.market.replication;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The revoked list and the membership file. */
class MembershipFilesTest {

    @Test
    void aPublishedListHoldsForTheSameClusterOnly(@TempDir Path home) {
        ClusterConfig cluster = cluster(home);
        RevokedNodeCheck check = new RevokedNodeCheck(new ReplicationHome(home.toString()), cluster);

        check.publish(List.of(new RevokedNodeCheck.Revoked("till-x", "2026-06-07T12:00:00Z", "Управител")));

        assertThat(check.find("till-x")).contains(
                new RevokedNodeCheck.Revoked("till-x", "2026-06-07T12:00:00Z", "Управител"));
        assertThat(check.isRevoked("till-y")).isFalse();

        cluster.adoptJoined("another-cluster", new byte[] {1, 2, 3});

        assertThat(check.isRevoked("till-x")).isFalse();
    }

    @Test
    void aTillThatLeavesAndReturnsKeepsItsRole(@TempDir Path home) {
        ClusterConfig cluster = cluster(home);
        assertThat(cluster.current().role()).isEqualTo(ClusterConfig.FOUNDER);

        assertThat(cluster.leave("out", "Управител", "2026-06-07T12:00:00Z").removed()).isTrue();
        assertThat(cluster.returnToGroup(null).role()).isEqualTo(ClusterConfig.FOUNDER);
        assertThat(cluster.cameBackFrom("2026-06-07T12:00:00Z")).isTrue();

        cluster.adoptJoined("c2", new byte[] {4, 5});
        cluster.leave("out", null);
        assertThat(cluster.returnToGroup(null).role()).isEqualTo(ClusterConfig.JOINED);
    }

    private static ClusterConfig cluster(Path home) {
        ReplicationHome replicationHome = new ReplicationHome(home.toString());
        return new ClusterConfig(replicationHome, new NodeIdentity(replicationHome));
    }
}
