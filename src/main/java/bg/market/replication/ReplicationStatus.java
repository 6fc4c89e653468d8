/*
 * Bundles one point-in-time snapshot of replication health: this node's identity and cluster role,
 * its change log, inbox and binary backlog, the puller's last round, and one entry per peer. It is
 * a plain data carrier with no logic of its own.
 */
package bg.market.replication;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Everything an operator dashboard needs to assess the health of replication. */
public record ReplicationStatus(
        String service,
        String nodeId,
        String clusterId,
        String clusterRole,
        String logId,
        long changeCount,
        Map<String, Long> authoredRows,
        long authoredRowsTotal,
        int waiting,
        int conflicts,
        int pendingBinaries,
        Instant lastCycleAt,
        String lastCycleError,
        List<PeerStatus> peers,
        List<Problem> problems) {

    /**
     * One entry per peer of this service, copied from the stored cursor for that peer; transport
     * is the lower-cased name of the route that last worked, or null until one has.
     */
    public record PeerStatus(
            String nodeId,
            String url,
            Instant lastSuccessAt,
            Instant lastAttemptAt,
            String lastError,
            int consecutiveFailures,
            Long clockSkewMillis,
            long receivedChanges,
            String transport) {}

    /**
     * One parked inbox item; conflict separates conflicts from changes that are merely waiting.
     */
    public record Problem(
            UUID changeId,
            String entityType,
            UUID entityId,
            String sourceNodeId,
            String reason,
            boolean conflict,
            int attempts,
            Instant lastFailedAt) {}
}
