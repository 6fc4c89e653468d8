/*
 * Covers two membership cases with their own tills. The first is a fresh till that adopts the
 * founder's cluster id and secret: on its first pull it drops the rows it had made alone and takes
 * the founder's, but only once. The second is a till whose rows predate replication and whose
 * database later looks restored: it is restarted to check how its change log is rebuilt. The tests
 * stop their own tills.
 */
package bg.market.replication;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.example.Till;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** ClusterMembership with ClusterConfig: joining, existing rows, a restored database. */
class ClusterMembershipTest {

    @Test
    void aTillThatJoinsWipesItsReplicatedTablesOnceAndPullsThemAgain() {
        Till a = Till.a();
        UUID shared = ChangeCaptureTest.category(a);
        // This till starts as its own founder, so its category is local to a separate cluster.
        Till joining = Till.create("till-j").start();
        UUID own = ChangeCaptureTest.category(joining);
        ClusterConfig.Cluster group = a.bean(ClusterConfig.class).current();

        // Adopting the founder's cluster id and secret makes this till a joined member before it
        // pulls.
        joining.bean(ClusterConfig.class).adoptJoined(group.clusterId(), group.secret());
        joining.peerOf(a);
        joining.pull();

        // After the first pull the till's own category is gone and only the founder's shared one
        // is present.
        assertThat(categories(joining, own, shared)).isEqualTo(Map.of(shared, 1));
        UUID later = ChangeCaptureTest.category(joining);
        joining.pull();
        // A category created after joining survives the next pull, so the wipe happened only on
        // the first one.
        assertThat(categories(joining, later, shared)).isEqualTo(Map.of(later, 1, shared, 1));
        joining.stop();
    }

    @Test
    void rowsFromBeforeReplicationArePublishedOnceAndARestoredDatabaseStartsANewLog() {
        Till till = Till.create("till-r").start();
        till.stop();
        JdbcTemplate jdbc = till.jdbc();
        // The service's data predates replication.
        jdbc.update("UPDATE flyway_schema_history SET installed_on = installed_on - INTERVAL '1 day'");
        // Removing this flag makes the next start treat the existing rows as not yet published.
        jdbc.update("DELETE FROM replication_state WHERE key = 'initial_baseline_done'");
        UUID old = insertCategory(jdbc);

        // The row inserted while stopped is logged at this start with the baseline marker, not the
        // seed marker.
        till.start();
        till.stop();

        // seed_stamp is false because the baseline entry keeps a real timestamp, not the epoch.
        assertThat(stamp(jdbc, old)).containsEntry("changed_by", ChangeLog.BASELINE).containsEntry("seed_stamp", false);

        // Later, a row that bypassed the log, and the database restored elsewhere.
        UUID later = insertCategory(jdbc);
        // Raising every logged tx makes the log look as if it came from another database, which
        // the next start must detect.
        jdbc.update("UPDATE change_log SET tx = tx + 1000000000");
        String logId = jdbc.queryForObject("SELECT value FROM replication_state WHERE key = 'log_id'", String.class);

        till.start();
        till.stop();

        // The old row keeps a single log entry. It is not logged a second time.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM change_log WHERE entity_id = ?", Integer.class, old)).isEqualTo(1);
        // The row inserted without the log is found at start and stamped as seeded, at the epoch.
        assertThat(stamp(jdbc, later)).containsEntry("changed_by", ChangeLog.SEED).containsEntry("seed_stamp", true);
        // Detecting the restored database gives the log a new id.
        assertThat(jdbc.queryForObject("SELECT value FROM replication_state WHERE key = 'log_id'", String.class))
                .isNotEqualTo(logId);
        // The old row's entry now has tx 0, which shows its entry was rewritten for the new log.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM change_log WHERE entity_id = ? AND tx = 0", Integer.class, old))
                .isEqualTo(1);
    }

    private static Map<String, Object> stamp(JdbcTemplate jdbc, UUID id) {
        // seed_stamp is true only when changed_at is exactly the epoch.
        return jdbc.queryForMap("SELECT changed_by, changed_at = 'epoch' AS seed_stamp FROM change_log WHERE entity_id = ?", id);
    }

    private static UUID insertCategory(JdbcTemplate jdbc) {
        UUID id = UUID.randomUUID();
        jdbc.update("INSERT INTO category (id, name) VALUES (?, ?)", id, "Стара " + id);
        return id;
    }

    /**
     * Only ids that still have a row go into the map. An empty result means none of the given
     * categories exist.
     */
    private static Map<UUID, Integer> categories(Till till, UUID... ids) {
        Map<UUID, Integer> found = new java.util.HashMap<>();
        for (UUID id : ids) {
            int n = till.jdbc().queryForObject("SELECT COUNT(*) FROM category WHERE id = ?", Integer.class, id);
            if (n > 0) {
                found.put(id, n);
            }
        }
        return found;
    }
}
