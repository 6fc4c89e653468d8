package bg.market.replication;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The only component that pulls changes from other nodes.
 *
 * <p>Every {@code pull-interval-ms} it walks the peers of its service; per peer it asks for everything
 * after the saved {@link ChangeLog.Position}, applies what it received and advances the cursor. A failing
 * peer is skipped with exponential back off; only one round runs at a time so cycles never overlap.
 */
@Component
public class ReplicationPuller {

    private static final Logger log = LoggerFactory.getLogger(ReplicationPuller.class);

    /** Changes fetched per request. */
    private static final int PAGE = 200;
    /**
     * Pages read from one peer in a single cycle, so a large backlog cannot hold the
     * loop away from the other peers; whatever is left is picked up next cycle.
     */
    private static final int MAX_PAGES_PER_PEER = 25;

    private final PeerDirectory peers;
    private final PeerClient client;
    private final PeerRoutes routes;
    private final ChangeApplier applier;
    private final ReplicationStore store;
    private final ClusterMembership membership;
    private final ServiceName serviceName;
    private final EntityRegistry registry;
    private final TypeCatchUp typeCatchUp;
    private final ColumnCatchUp columnCatchUp;
    private final StartGate startGate;
    private final JdbcTemplate jdbc;
    private final TransactionTemplate transaction;
    private final boolean enabled;
    private final long initialDelayMillis;
    private final long intervalMillis;
    private final long startWaitMillis;
    private final long startRetryMillis;

    private ScheduledExecutorService executor;
    private volatile Instant lastCycleAt;
    private volatile String lastCycleError;

    public ReplicationPuller(
            PeerDirectory peers,
            PeerClient client,
            PeerRoutes routes,
            ChangeApplier applier,
            ReplicationStore store,
            ClusterMembership membership,
            ServiceName serviceName,
            EntityRegistry registry,
            TypeCatchUp typeCatchUp,
            ColumnCatchUp columnCatchUp,
            StartGate startGate,
            JdbcTemplate jdbc,
            PlatformTransactionManager transactionManager,
            @Value("${replication.enabled:true}") boolean enabled,
            @Value("${replication.initial-delay-ms:5000}") long initialDelayMillis,
            @Value("${replication.pull-interval-ms:5000}") long intervalMillis,
            @Value("${replication.start-gate.wait-ms:10000}") long startWaitMillis,
            @Value("${replication.start-gate.retry-ms:1000}") long startRetryMillis) {
        this.peers = peers;
        this.client = client;
        this.routes = routes;
        this.applier = applier;
        this.store = store;
        this.membership = membership;
        this.serviceName = serviceName;
        this.registry = registry;
        this.typeCatchUp = typeCatchUp;
        this.columnCatchUp = columnCatchUp;
        this.startGate = startGate;
        this.jdbc = jdbc;
        this.transaction = new TransactionTemplate(transactionManager);
        this.enabled = enabled;
        this.initialDelayMillis = initialDelayMillis;
        this.intervalMillis = intervalMillis;
        this.startWaitMillis = startWaitMillis;
        this.startRetryMillis = startRetryMillis;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        // Does nothing when replication is disabled or a pool already exists, so a repeated ready
        // event never creates a second scheduler.
        if (!enabled || executor != null) {
            return;
        }
        // One thread runs the start catch-up, every cycle and every cycleSoon request in
        // submission order, so they never overlap.
        ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "replication-" + serviceName.value());
            // Daemon thread, so a pending round does not keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        });
        executor = pool;

        // catchUpAtStart returns at once unless the gate is CLOSED, so begin is called before it
        // is queued.
        startGate.begin();
        pool.execute(this::catchUpAtStart);
        // The start catch-up runs first; the regular rounds begin after the initial delay.
        pool.scheduleWithFixedDelay(this::cycle, initialDelayMillis, intervalMillis, TimeUnit.MILLISECONDS);

        // Give a prompt catch-up a short chance to open the gate; say so if it has not.
        if (!startGate.awaitOpen(Duration.ofMillis(startWaitMillis))) {
            // awaitOpen blocks the ready-event thread for up to startWaitMillis (10000 ms by
            // default); the catch-up keeps running in the background either way.
            log.info("Start gate still closed after {} ms - writes get 503 until the new columns are caught up",
                    startWaitMillis);
        }
    }

    /**
     * Catches this node up at start while the start gate is closed.
     *
     * <p>The gate opens only once this node has caught every type up AND
     * backfilled every column AND currently fails for none
     * ({@link StartGate#caughtUp()}). Otherwise the failure is reported to the gate, and the
     * catch-up is scheduled again as long as the gate asks for it.
     */
    synchronized void catchUpAtStart() {
        // A retry scheduled before a regular cycle opened the gate ends here without doing
        // anything.
        if (startGate.state() != StartGate.State.CLOSED) {
            return;
        }
        String failure;
        try {
            membership.ensureInitialised();
            typeCatchUp.run();
            columnCatchUp.run();
            // Open the gate only when no type failed its column catch-up.
            Set<String> failed = columnCatchUp.failedTypes();
            if (failed.isEmpty()) {
                lastCycleError = null;
                startGate.caughtUp();
                return;
            }
            failure = "новите колони на " + failed + " не се записаха";
        } catch (DataAccessException databaseDown) {
            // String.valueOf turns a null message into "null", so the gate always gets a non-null
            // failure text.
            failure = String.valueOf(databaseDown.getMostSpecificCause().getMessage());
            lastCycleError = "Базата данни не е достъпна: " + failure;
        } catch (RuntimeException unexpected) {
            failure = String.valueOf(unexpected.getMessage());
            lastCycleError = failure;
            // Only unexpected failures get a stack trace; an unreachable database is only
            // recorded.
            log.error("Catch-up at start failed", unexpected);
        }

        // A false result from catchUpFailed stops the retries; later regular cycles can still open
        // the gate.
        if (!startGate.catchUpFailed(failure)) {
            return;
        }
        ScheduledExecutorService pool = this.executor;
        // After stop the pool is shut down, and scheduling on it would be rejected.
        if (pool == null || pool.isShutdown()) {
            return;
        }
        try {
            // The gate decides the delay, with startRetryMillis (1000 ms by default) as its base.
            pool.schedule(
                    this::catchUpAtStart, startGate.retryAfterMillis(startRetryMillis), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // The pool was torn down between the liveness check and this call.
        }
    }

    @PreDestroy
    void stop() {
        if (executor != null) {
            // shutdownNow interrupts a running round and drops the queued and scheduled ones,
            // including start retries.
            executor.shutdownNow();
        }
    }

    /** Runs one round as soon as possible. */
    public void cycleSoon() {
        if (executor != null) {
            // Queued behind whatever the single thread is already doing.
            executor.execute(this::cycle);
        }
    }

    public Instant lastCycleAt() {
        return lastCycleAt;
    }

    public String lastCycleError() {
        // Combines the last cycle error with the problems reported by the start gate.
        List<String> problems = new ArrayList<>(3);
        // Order is cycle error, gate problem, early writes; null and blank parts are dropped, and
        // null means no problem at all.
        for (String part : new String[] {lastCycleError, startGate.problem(), startGate.earlyWrites()}) {
            if (part != null && !part.isBlank()) {
                problems.add(part);
            }
        }
        return problems.isEmpty() ? null : String.join(" | ", problems);
    }

    public synchronized void cycle() {
        try {
            membership.ensureInitialised();

            // Catch up types before pulling from the peers.
            typeCatchUp.run();

            // Then the backfill of columns added since.
            columnCatchUp.run();
            // Open the start gate only when no type failed; otherwise report what still fails.
            Set<String> failed = columnCatchUp.failedTypes();
            // Every cycle re-checks the columns, so the gate can still open here after the start
            // retries have stopped.
            if (failed.isEmpty()) {
                startGate.caughtUp();
            } else {
                startGate.stillFailing(String.valueOf(failed));
            }

            // A PeerException is handled inside pull, but any other exception ends the round, so
            // later peers, the inbox and the binaries wait for the next cycle.
            for (PeerDirectory.Peer peer : peers.forService(serviceName.value())) {
                pull(peer);
            }
            retryInbox();
            fetchBinaries();
            // Cleared only when the whole round completes.
            lastCycleError = null;
        } catch (DataAccessException databaseDown) {
            // A down database is logged without a stack trace.
            lastCycleError = "Базата данни не е достъпна: "
                    + databaseDown.getMostSpecificCause().getMessage();
            log.warn("Replication cycle skipped - database unavailable: {}",
                    databaseDown.getMostSpecificCause().getMessage());
        } catch (RuntimeException unexpected) {
            lastCycleError = String.valueOf(unexpected.getMessage());
            log.error("Replication cycle failed", unexpected);
        } finally {
            // Set even after a failure, so it records the last attempt, not the last success.
            lastCycleAt = Instant.now();
        }
    }

    private void pull(PeerDirectory.Peer peer) {
        ReplicationStore.Cursor cursor = store.cursor(peer.nodeId());
        if (inBackoff(cursor)) {
            return;
        }

        String service = serviceName.value();
        ChangeLog.Position position = cursor.position();
        String logId = cursor.logId();

        try {
            for (int page = 0; page < MAX_PAGES_PER_PEER; page++) {
                // Effectively final copy for the lambda.
                ChangeLog.Position after = position;
                PeerClient.ChangePage result = routes.call(peer, service,
                        url -> client.changes(peer.nodeId(), url, after, PAGE));

                Instant peerTime = result.serverTime();
                // Positive when the peer clock is ahead of ours; null when the peer sent no server
                // time.
                Long skew = peerTime == null
                        ? null
                        : Duration.between(Instant.now(), peerTime).toMillis();

                // Only a known log id at a non-start position counts as a reset; at START the new
                // id is simply adopted.
                if (logId != null && !logId.equals(result.logId()) && !position.isStart()) {
                    // The peer started a new change log; our position refers to the old one.
                    log.info("Peer {} started a new change log - reading it again from the beginning",
                            peer.nodeId());
                    logId = result.logId();
                    position = ChangeLog.Position.START;
                    // The reset is stored before re-reading, so a failure on the next page still
                    // restarts from the beginning. The continue uses one of the MAX_PAGES_PER_PEER
                    // pages.
                    store.cursorSuccess(peer.nodeId(), logId, position, skew, 0L);
                    continue;
                }
                logId = result.logId();

                // Changes are applied before the cursor moves, so if apply throws, the same page
                // is fetched again next cycle and its changes can be applied a second time.
                for (ChangeRecord change : result.changes()) {
                    applier.apply(change, peer.nodeId());
                }
                // An empty page leaves the position where it was.
                if (!result.changes().isEmpty()) {
                    position = new ChangeLog.Position(result.lastTx(), result.lastSequence());
                }
                // The cursor is saved after every page, so progress survives a failure on a later
                // page. At most 25 x 200 = 5000 changes are read per peer per cycle.
                store.cursorSuccess(peer.nodeId(), logId, position, skew, result.changes().size());
                if (!result.more()) {
                    break;
                }
            }
        } catch (PeerClient.PeerException unreachable) {
            // The failure count this records drives inBackoff on the following cycles.
            store.cursorFailure(peer.nodeId(), unreachable.getMessage());
        }
    }

    /** Exponential back-off up to a minute: 5s, doubled per further consecutive failure. */
    private static boolean inBackoff(ReplicationStore.Cursor cursor) {
        // No wait when there has been no failure or no attempt yet.
        if (cursor.consecutiveFailures() == 0 || cursor.lastAttemptAt() == null) {
            return false;
        }
        // Failures 1, 2, 3 and 4 give 5, 10, 20 and 40 s; from 5 on, 5 << 4 = 80 is capped to 60.
        // The shift is capped at 4, so it cannot overflow.
        long waitSeconds = Math.min(60, 5L << Math.min(cursor.consecutiveFailures() - 1, 4));
        return cursor.lastAttemptAt().plusSeconds(waitSeconds).isAfter(Instant.now());
    }

    /** Retries changes parked in the inbox. */
    private void retryInbox() {
        // At most PAGE (200) items per cycle. An unreadable item is logged again every cycle, and
        // an exception from apply ends the round.
        for (ReplicationStore.InboxItem item : store.retryable(PAGE)) {
            try {
                ChangeRecord change = ReplicationJson.mapper().readValue(item.changeJson(), ChangeRecord.class);
                applier.apply(change, item.sourceNodeId());
            } catch (IOException unreadable) {
                log.error("Inbox item {} is unreadable and will stay parked", item.changeId(), unreadable);
            }
        }
    }

    /** Pulls parked binaries from the authoring peer, falling back to any replication peer. */
    private void fetchBinaries() {
        // At most 20 binaries per cycle.
        for (ReplicationStore.PendingBinary pending : store.pendingBinaries(20)) {
            Optional<EntityRegistry.Descriptor> descriptor = registry.byType(pending.entityType());
            Optional<EntityRegistry.Column> column =
                    descriptor.flatMap(d -> d.column(pending.property()));
            // With no known type or column there is nowhere to write the bytes, so the entry is
            // dropped instead of retried.
            if (column.isEmpty()) {
                store.removePendingBinary(pending.entityType(), pending.entityId(), pending.property());
                continue;
            }

            // Ask the authoring peer first, then every other peer of this service.
            List<PeerDirectory.Peer> candidates = new ArrayList<>();
            // The author is asked first and filtered out below, so it is never asked twice. If the
            // directory does not know it, only the service peers are tried.
            peers.find(pending.sourceNodeId()).ifPresent(candidates::add);
            peers.forService(serviceName.value()).stream()
                    .filter(peer -> !peer.nodeId().equals(pending.sourceNodeId()))
                    .forEach(candidates::add);

            boolean done = false;
            for (PeerDirectory.Peer peer : candidates) {
                try {
                    byte[] bytes = routes.call(peer, serviceName.value(),
                            url -> client.binary(peer.nodeId(), url,
                                    pending.entityType(), pending.entityId(), pending.property()));
                    // Bytes whose hash does not match are discarded and the next peer is tried.
                    if (!RowSnapshot.sha256(bytes).equals(pending.sha256())) {
                        continue;
                    }
                    // The column update and the removal of the pending entry commit or roll back
                    // together.
                    transaction.executeWithoutResult(tx -> {
                        // Table and column names cannot be bound, so they are quoted into the SQL
                        // text; the bytes and the id are bound.
                        jdbc.update("UPDATE " + Sql.quote(descriptor.get().table())
                                        + " SET " + Sql.quote(column.get().column())
                                        + " = ? WHERE " + Sql.quote(descriptor.get().idColumn())
                                        + " = CAST(? AS uuid)",
                                bytes, pending.entityId().toString());
                        store.removePendingBinary(pending.entityType(), pending.entityId(), pending.property());
                    });
                    done = true;
                    break;
                } catch (PeerClient.PeerException ignored) {
                    // Try the next peer which may have the binary.
                }
            }
            if (!done) {
                // Reached when no peer returned matching bytes, including when there was no peer
                // to ask.
                store.pendingBinaryFailed(
                        pending.entityType(), pending.entityId(), pending.property());
            }
        }
    }
}
