package bg.market.replication.web;

import bg.market.replication.ChangeLog;
import bg.market.replication.ChangeRecord;
import bg.market.replication.ClusterConfig;
import bg.market.replication.ClusterMembership;
import bg.market.replication.EntityRegistry;
import bg.market.replication.NodeIdentity;
import bg.market.replication.PeerClient;
import bg.market.replication.ReplicationJson;
import bg.market.replication.ReplicationPuller;
import bg.market.replication.ReplicationStatus;
import bg.market.replication.ReplicationStatusService;
import bg.market.replication.ReplicationStore;
import bg.market.replication.ServiceName;
import bg.market.replication.Sql;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The replication endpoints this node serves: its identity, its change feed, binary column values,
 * the status view and the inbox actions.
 *
 * <p>Identity, feed and binary responses carry the headers of the {@link ReplicationSigner}.
 */
@RestController
@RequestMapping("/api/replication")
public class ReplicationController {

    /** The largest page {@code /changes} returns. */
    private static final int MAX_PAGE = 500;

    private final ChangeLog changeLog;
    private final ClusterConfig clusterConfig;
    private final ClusterMembership membership;
    private final NodeIdentity nodeIdentity;
    private final ServiceName serviceName;
    private final ReplicationSigner signer;
    private final EntityRegistry registry;
    private final ReplicationStore store;
    private final ReplicationStatusService statusService;
    private final ReplicationPuller puller;
    private final JdbcTemplate jdbc;
    /** Records a dismissed change and clears its inbox row in one transaction. */
    private final TransactionTemplate transaction;

    public ReplicationController(ChangeLog changeLog,
                                 ClusterConfig clusterConfig,
                                 ClusterMembership membership,
                                 NodeIdentity nodeIdentity,
                                 ServiceName serviceName,
                                 ReplicationSigner signer,
                                 EntityRegistry registry,
                                 ReplicationStore store,
                                 ReplicationStatusService statusService,
                                 ReplicationPuller puller,
                                 JdbcTemplate jdbc,
                                 PlatformTransactionManager transactionManager) {
        this.changeLog = changeLog;
        this.clusterConfig = clusterConfig;
        this.membership = membership;
        this.nodeIdentity = nodeIdentity;
        this.serviceName = serviceName;
        this.signer = signer;
        this.registry = registry;
        this.store = store;
        this.statusService = statusService;
        this.puller = puller;
        this.jdbc = jdbc;
        // Default settings: joins a surrounding transaction or starts a new one.
        this.transaction = new TransactionTemplate(transactionManager);
    }

    /**
     * This node's identity, signed.
     */
    @GetMapping(value = "/peer-info")
    public ResponseEntity<byte[]> node(HttpServletRequest request) throws JsonProcessingException {
        var info = new PeerClient.NodeInfo(
                nodeIdentity.nodeId(), clusterConfig.current().clusterId(),
                serviceName.value(), membership.logId(), Instant.now());
        // The body is serialised to bytes before the headers are built, so the headers describe
        // exactly the bytes sent.
        return signed(request, ReplicationJson.mapper().writeValueAsBytes(info),
                MediaType.APPLICATION_JSON);
    }

    /**
     * One page of the change feed after the cursor {@code (afterTx, afterSequence)}.
     *
     * <p>{@code limit} is clamped to 1..{@link #MAX_PAGE}; a full page is reported as having more.
     */
    @GetMapping(value = "/changes")
    public ResponseEntity<byte[]> changes(@RequestParam(name = "afterTx", defaultValue = "0") long afterTx,
                                          @RequestParam(name = "afterSequence", defaultValue = "0") long afterSequence,
                                          @RequestParam(name = "limit", defaultValue = "200") int limit,
                                          HttpServletRequest request) throws JsonProcessingException {
        // A limit of 0 or below becomes 1; 10_000 becomes 500.
        int pageSize = Math.max(1, Math.min(MAX_PAGE, limit));
        String logId = membership.logId();
        List<ChangeRecord> page = changeLog.since(new ChangeLog.Position(afterTx, afterSequence), pageSize);
        // An empty page echoes the request's cursor, so the caller asks again from the same place.
        ChangeRecord last = page.isEmpty() ? null : page.get(page.size() - 1);
        var result = new PeerClient.ChangePage(
                nodeIdentity.nodeId(), clusterConfig.current().clusterId(),
                serviceName.value(), logId, Instant.now(), page,
                last == null ? afterTx : last.tx(), last == null ? afterSequence : last.sequence(),
                page.size() == pageSize);
        return signed(request, ReplicationJson.mapper().writeValueAsBytes(result),
                MediaType.APPLICATION_JSON);
    }

    /**
     * The raw bytes of one non-reference property of one entity, or 404.
     */
    @GetMapping(value = "/binary/{type}/{id}/{property}")
    public ResponseEntity<byte[]> binary(@PathVariable("type") String type,
                                         @PathVariable("id") UUID id,
                                         @PathVariable("property") String property,
                                         HttpServletRequest request) {
        Optional<EntityRegistry.Descriptor> descriptor = registry.byType(type);
        // Reference columns are excluded: an unknown type, an unknown property and a reference all
        // give 404.
        Optional<EntityRegistry.Column> column = descriptor.flatMap(d -> d.column(property))
                .filter(c -> !c.reference());
        if (column.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        // Table and column names come from the registry descriptor, not the request, and are
        // quoted. Only the id is bound as a parameter, as text cast to uuid.
        List<byte[]> found = jdbc.query("SELECT " + Sql.quote(column.get().column())
                        + " FROM " + Sql.quote(descriptor.get().table())
                        + " WHERE " + Sql.quote(descriptor.get().idColumn()) + " = CAST(? AS uuid)",
                (rs, n) -> rs.getBytes(1), id.toString());
        // A missing row and a NULL value both give 404; only the first row is used.
        if (found.isEmpty() || found.get(0) == null) {
            return ResponseEntity.notFound().build();
        }
        return signed(request, found.get(0), MediaType.APPLICATION_OCTET_STREAM);
    }

    /**
     * The operator status view.
     */
    @GetMapping("/status")
    public ReplicationStatus status() {
        // Unlike identity, feed and binary, the status carries no signer headers.
        return statusService.status();
    }

    /**
     * Schedules the inbox item for an early retry and wakes the puller; 404 if the item is not in the inbox.
     */
    @PostMapping("/inbox/{changeId}/retry")
    public ResponseEntity<Void> retry(@PathVariable("changeId") UUID changeId) {
        // The puller is woken only when the item was found.
        if (!store.retrySoon(changeId)) {
            return ResponseEntity.notFound().build();
        }
        puller.cycleSoon();
        return ResponseEntity.noContent().build();
    }

    /**
     * Writes the parked change into the local change log and clears it from the inbox, in one transaction;
     * 404 if the item is not in the inbox.
     */
    @PostMapping("/inbox/{changeId}/dismiss")
    public ResponseEntity<Map<String, String>> dismiss(@PathVariable("changeId") UUID changeId) {
        // The lookup and the parsing run before the transaction.
        Optional<ReplicationStore.InboxItem> item = store.inboxItem(changeId);
        if (item.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        ChangeRecord change;
        try {
            change = ReplicationJson.mapper().readValue(item.get().changeJson(), ChangeRecord.class);
        } catch (JsonProcessingException unreadable) {
            // An unreadable payload has nothing to record; the inbox row is cleared anyway.
            store.unpark(changeId);
            return ResponseEntity.noContent().build();
        }
        // If the insert throws, the transaction rolls back, the item stays in the inbox and the
        // exception leaves the endpoint.
        transaction.executeWithoutResult(status -> {
            changeLog.insert(change);
            store.unpark(changeId);
        });
        return ResponseEntity.noContent().build();
    }

    /**
     * A 200 response with the body, its content type and the headers from
     * {@link ReplicationSigner#responseHeaders}.
     */
    private ResponseEntity<byte[]> signed(HttpServletRequest request, byte[] body, MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        // set() replaces rather than adds, so each signer header ends up with one value.
        signer.responseHeaders(request, body).forEach(headers::set);
        // Set after the signer headers, so it overrides any Content-Type among them.
        headers.setContentType(type);
        return new ResponseEntity<>(body, headers, HttpStatus.OK);
    }
}
