/*
 * Builds a ReplicationStatus from scratch on each call to status(), reading the cluster
 * configuration, membership, change log, replication store, peer directory, route history and the
 * puller's last round. Nothing is cached, so every call queries the store again, once per peer
 * cursor plus the inbox and counts. It only reads state and changes nothing.
 */
package bg.market.replication;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

/** Assembles {@link ReplicationStatus}. */
@Component
public class ReplicationStatusService {

    private final ServiceName serviceName;
    private final NodeIdentity nodeIdentity;
    private final ClusterConfig clusterConfig;
    private final ClusterMembership membership;
    private final ChangeLog changeLog;
    private final ReplicationStore store;
    private final PeerDirectory peers;
    private final PeerRoutes routes;
    private final ReplicationPuller puller;

    public ReplicationStatusService(
            ServiceName serviceName,
            NodeIdentity nodeIdentity,
            ClusterConfig clusterConfig,
            ClusterMembership membership,
            ChangeLog changeLog,
            ReplicationStore store,
            PeerDirectory peers,
            PeerRoutes routes,
            ReplicationPuller puller) {
        this.serviceName = serviceName;
        this.nodeIdentity = nodeIdentity;
        this.clusterConfig = clusterConfig;
        this.membership = membership;
        this.changeLog = changeLog;
        this.store = store;
        this.peers = peers;
        this.routes = routes;
        this.puller = puller;
    }

    public ReplicationStatus status() {
        // Read once so clusterId and role come from the same configuration snapshot.
        ClusterConfig.Cluster cluster = clusterConfig.current();

        // Each peer costs one cursor lookup; url is null when the peer has no direct URL for this
        // service.
        List<ReplicationStatus.PeerStatus> peerStatuses =
                peers.forService(serviceName.value()).stream()
                        .map(peer -> {
                            ReplicationStore.Cursor cursor = store.cursor(peer.nodeId());
                            return new ReplicationStatus.PeerStatus(
                                    peer.nodeId(),
                                    peer.directUrlFor(serviceName.value()).orElse(null),
                                    cursor.lastSuccessAt(),
                                    cursor.lastAttemptAt(),
                                    cursor.lastError(),
                                    cursor.consecutiveFailures(),
                                    cursor.clockSkewMillis(),
                                    cursor.receivedChanges(),
                                    routes.lastWorked(peer.nodeId())
                                            .map(transport -> transport.name().toLowerCase(Locale.ROOT))
                                            .orElse(null));
                        })
                        .toList();

        // The inbox items shown to operators.
        List<ReplicationStatus.Problem> waiting = store.inbox(100).stream()
                .map(item -> new ReplicationStatus.Problem(
                        item.changeId(),
                        item.entityType(),
                        item.entityId(),
                        item.sourceNodeId(),
                        item.reason(),
                        item.conflict(),
                        item.attempts(),
                        item.lastFailedAt()))
                .toList();

        // Row counts authored by this node per entity type, as reported by the change log.
        Map<String, Long> authored = changeLog.authoredBy(nodeIdentity.nodeId());
        // Sums the per-type counts, e.g. {a=3, b=4} gives 7; an empty map gives 0.
        long authoredTotal = authored.values().stream().mapToLong(Long::longValue).sum();

        // waiting and conflicts are inboxCount(false) and inboxCount(true) over the whole inbox,
        // while the problems list holds at most 100 items, so the counts can exceed its size.
        // lastCycleError already merges the puller's own error with the start gate's problem and
        // early-write notes, joined by " | ", and is null when all three are blank.
        return new ReplicationStatus(
                serviceName.value(),
                nodeIdentity.nodeId(),
                cluster.clusterId(),
                cluster.role(),
                membership.logId(),
                changeLog.count(),
                authored,
                authoredTotal,
                store.inboxCount(false),
                store.inboxCount(true),
                store.pendingBinaryCount(),
                puller.lastCycleAt(),
                puller.lastCycleError(),
                peerStatuses,
                waiting);
    }
}
