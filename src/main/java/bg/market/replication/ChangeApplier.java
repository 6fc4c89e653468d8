package bg.market.replication;

import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Applies one change record to the local database: upsert for create/update,
 * delete for delete. Payload values are bound as text and cast server-side to
 * the real column type; maps and collections are bound as JSON text. Joined
 * sets are replaced wholesale. Every apply is followed by the apply hooks.
 *
 * <p>Applied change ids are recorded in {@link ChangeLog}. Per entity the
 * change with the newest origin timestamp wins, ties broken by the origin node
 * id; an older change still writes the fields no newer version carries. A
 * unique-key clash with a row under another id may be resolved by letting one
 * of the two rows give way.
 */
@Component
public class ChangeApplier
{

    private static final Logger log = LoggerFactory.getLogger(ChangeApplier.class);

    /** Outcome of applying one change. */
    public enum Outcome
    {
        APPLIED, DUPLICATE, STALE, UNKNOWN_TYPE, DISCARDED, WAITING,
        /**
         * The change could not be written here.
         */
        CONFLICT
    }

    /**
     * The type token keeps the generic map type for Jackson at runtime.
     */
    private static final TypeReference<Map<String, Object>> ROW = new TypeReference<>()
    {
    };

    private final JdbcTemplate   jdbc;
    private final TransactionTemplate transaction;
    private final EntityRegistry registry;
    private final ChangeLog       changeLog;
    private final ReplicationStore         store;
    private final ObjectProvider<ApplyHook> hooks;
    /**
     * Nodes removed from the group. Optional: null when no such check is given.
     */
    private final RevokedNodeCheck revokedNodes;

    /**
     * Per-table column names and their SQL types, read from the catalog.
     */
    private final Map<String, Map<String, String>> columnTypes = new ConcurrentHashMap<>();

    /**
     * Per-table NOT NULL columns.
     */
    private final Map<String, Set<String>> notNullColumns = new ConcurrentHashMap<>();

    /**
     * Per-table unique keys as lists of column names.
     */
    private final Map<String, List<List<String>>> uniqueKeys = new ConcurrentHashMap<>();

    /**
     * Savepoint around the write of fields from an older change.
     */
    static final String UNCLAIMED_SAVEPOINT = "replication_unclaimed";

    public ChangeApplier(JdbcTemplate jdbc, PlatformTransactionManager transactionManager,
            EntityRegistry registry, ChangeLog changeLog, ReplicationStore store,
            ObjectProvider<ApplyHook> hooks)
    {
        // Without a removed-node check, changes from removed nodes are applied like any other.
        this(jdbc, transactionManager, registry, changeLog, store, hooks, null);
    }

    @Autowired
    public ChangeApplier(JdbcTemplate jdbc, PlatformTransactionManager transactionManager,
            EntityRegistry registry, ChangeLog changeLog, ReplicationStore store,
            ObjectProvider<ApplyHook> hooks, RevokedNodeCheck revokedNodes)
    {
        this.jdbc = jdbc;
        this.transaction = new TransactionTemplate(transactionManager);
        // Every execute on this template opens a fresh transaction and suspends any current one.
        // The catalog reads, the rival lookup and the retry in resolveUniqueConflict each commit
        // or roll back on their own, apart from the change being applied.
        this.transaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.registry = registry;
        this.changeLog = changeLog;
        this.store = store;
        this.hooks = hooks;
        this.revokedNodes = revokedNodes;
    }

    /**
     * Applies a change in its own transaction, so one rejected change does not undo
     * the rest of the batch. Database failures are sorted out by
     * {@link #handleFailure}; a lost connection is rethrown.
     */
    public Outcome apply(ChangeRecord change, String sourceNodeId)
    {
        try
        {
            return transaction.execute(status -> applyInTransaction(change, sourceNodeId));
        }
        catch (DataAccessException failure)
        {
            rethrowIfConnectionLost(failure);
            return handleFailure(change, sourceNodeId, failure, true);
        }
        catch (RuntimeException unreadable)
        {
            // Not a database error, e.g. a malformed payload: parked as a conflict.
            log.warn("Change {} to {} {} could not be applied: {}", change.id(), change.entityType(), change.entityId(),
                    unreadable.getMessage());
            store.park(change, sourceNodeId, "Грешка при прилагане: " + unreadable.getMessage(), true);
            return Outcome.CONFLICT;
        }
    }

    /**
     * Whether a change from a removed node was made at or after its removal. A
     * missing or unparseable removal time, or a change without a time, counts as
     * after.
     */
    static boolean madeAfterTheRemoval(ChangeRecord change, RevokedNodeCheck.Revoked removal)
    {
        if(removal.revokedAt() == null || removal.revokedAt().isBlank())
            return true;
        try
        {
            var revokedAt = Instant.parse(removal.revokedAt().trim());
            // A change made exactly at the removal instant counts as after, because only a
            // strictly earlier change passes.
            return change.changedAt() == null || !change.changedAt().isBefore(revokedAt);
        }
        catch(DateTimeParseException notAMoment)
        {
            return true;
        }
    }

    /** Applies within the transaction opened by the caller. */
    private Outcome applyInTransaction(ChangeRecord change, String sourceNodeId)
    {
        if (changeLog.exists(change.id()))
        {
            // The parked copy is dropped so a change already applied is not swept again.
            store.unpark(change.id()); // applied once before
            return Outcome.DUPLICATE;
        }
        // A change made by a removed node after its removal waits.
        if(revokedNodes != null)
        {
            var removed = revokedNodes.find(change.nodeId());
            if(removed.isPresent() && madeAfterTheRemoval(change, removed.get()))
            {
                store.park(change, sourceNodeId,
                        "Промяна от каса, премахната от групата - чака нейното връщане", false);
                return Outcome.WAITING;
            }
        }
        var known = registry.byType(change.entityType());
        if (known.isEmpty())
        {
            // Nothing to apply; record it as seen (not parked, nothing to retry).
            changeLog.insert(change);
            return Outcome.UNKNOWN_TYPE;
        }
        var type = known.get();

        // A discarded entity must not come back.
        if (store.isDiscarded(change.entityId()))
        {
            // Without this entry, an echo of the change would pass the duplicate check and reach
            // this branch again.
            changeLog.insert(change); // log it so an echo of it never gets through
            store.unpark(change.id()); // discarded once: a parked copy must not come back on the next sweep
            return Outcome.DISCARDED;
        }

        var current = changeLog.latest(type.type(), change.entityId());
        if (current.isPresent()
                && ChangeLog.isNewer(current.get().changedAt(), current.get().nodeId(), change.changedAt(),
                        change.nodeId()))
        {
            // The change is inserted before the older fields are written, so it is recorded as
            // seen even if that write is rolled back to its savepoint.
            changeLog.insert(change); // remember the change as seen, but do not write this older state
            store.unpark(change.id()); // seen once: a parked copy must not come back on the next sweep
            // An older change still writes the fields no newer version has.
            writeUnclaimedColumns(type, change, sourceNodeId);
            return Outcome.STALE;
        }

        // The payload is parsed for deletes too. An unreadable payload then fails the whole apply
        // and is parked as a conflict through the RuntimeException branch. The parsed row is
        // handed to the hooks.
        var row = change.payload() == null ? null : parse(change.payload());
        if (change.operation() == ChangeOperation.DELETE)
        {
            deleteRow(type, change.entityId());
        }
        else
        {
            upsertRow(type, change, row, sourceNodeId);
        }
        // The insert sits in the same transaction as the write. If the write fails, no log entry
        // remains and the change can be retried.
        changeLog.insert(change); // remember it so an echo of it is dropped
        for (var hook : hooks)
        {
            hook.afterApply(type.type(), change.entityId(), change.operation(), row, jdbc);
        }
        store.unpark(change.id()); // applied: drop the parked copy
        return Outcome.APPLIED;
    }

    /**
     * Applies a change kept from before its type was known here. It is not
     * compared with the versions in the change log.
     */
    public Outcome reapply(ChangeRecord change)
    {
        try
        {
            return transaction.execute(status -> {
                var known = registry.byType(change.entityType());
                if (known.isEmpty())
                {
                    // Unlike apply, this path records nothing in the change log and unparks
                    // nothing.
                    return Outcome.UNKNOWN_TYPE;
                }
                if (store.isDiscarded(change.entityId()))
                {
                    return Outcome.DISCARDED;
                }
                var descriptor = known.get();
                var row = change.payload() == null ? null : parse(change.payload());
                if (change.operation() == ChangeOperation.DELETE)
                {
                    deleteRow(descriptor, change.entityId());
                }
                else
                {
                    upsertRow(descriptor, change, row, change.nodeId());
                }
                for (var hook : hooks)
                {
                    hook.afterApply(descriptor.type(), change.entityId(), change.operation(), row, jdbc);
                }
                return Outcome.APPLIED;
            });
        }
        catch (DataAccessException failure)
        {
            rethrowIfConnectionLost(failure);
            var sql = sqlException(failure);
            var detail = sql == null ? failure.getMostSpecificCause().getMessage() : sql.getMessage();
            log.warn("Change {} to {} {} kept from before its type was known could not be written: {}", change.id(),
                    change.entityType(), change.entityId(), detail);
            // 23503: a referenced row is not here yet.
            return sql != null && "23503".equals(sql.getSQLState()) ? Outcome.WAITING : Outcome.CONFLICT;
        }
        catch (RuntimeException unreadable)
        {
            log.warn("Change {} to {} {} kept from before its type was known could not be written: {}", change.id(),
                    change.entityType(), change.entityId(), unreadable.getMessage());
            return Outcome.CONFLICT;
        }
    }

    /**
     * Writes the given columns of an existing row in their own transaction; STALE
     * when the row is not here.
     */
    public Outcome reapplyColumns(String entityType, UUID entityId, Map<String, Object> values, String sourceNodeId)
    {
        try
        {
            return transaction.execute(status -> {
                var known = registry.byType(entityType);
                if (known.isEmpty())
                {
                    return Outcome.UNKNOWN_TYPE;
                }
                if (store.isDiscarded(entityId))
                {
                    return Outcome.DISCARDED;
                }
                var descriptor = known.get();
                if (!writeColumns(descriptor, entityId, values, sourceNodeId))
                {
                    // A missing row gives STALE with nothing written and no hooks run.
                    return Outcome.STALE;
                }
                for (var hook : hooks)
                {
                    // The hooks see only the columns that were given, not a full row.
                    hook.afterApply(descriptor.type(), entityId, ChangeOperation.UPSERT, values, jdbc);
                }
                return Outcome.APPLIED;
            });
        }
        catch (DataAccessException failure)
        {
            rethrowIfConnectionLost(failure);
            var sql = sqlException(failure);
            var detail = sql == null ? failure.getMostSpecificCause().getMessage() : sql.getMessage();
            log.warn("New columns {} of {} {} could not be written: {}", values.keySet(), entityType, entityId, detail);
            return sql != null && "23503".equals(sql.getSQLState()) ? Outcome.WAITING : Outcome.CONFLICT;
        }
        catch (RuntimeException unreadable)
        {
            log.warn("New columns {} of {} {} could not be written: {}", values.keySet(), entityType, entityId,
                    unreadable.getMessage());
            return Outcome.CONFLICT;
        }
    }

    /**
     * For a change that lost to a newer version: writes the columns and joined
     * sets it carries that no newer version of the row has. The write sits in a
     * savepoint, so a failure leaves nothing behind and the change stays recorded
     * as seen.
     */
    private void writeUnclaimedColumns(EntityRegistry.Descriptor type, ChangeRecord change, String sourceNodeId)
    {
        if (change.operation() == ChangeOperation.DELETE || change.payload() == null)
        {
            return;
        }
        Map<String, Object> row;
        try
        {
            row = parse(change.payload());
        }
        catch (IllegalArgumentException unreadable)
        {
            return;
        }
        // Only properties this side can write: mapped columns and joined sets.
        var unclaimed = new LinkedHashMap<String, Object>();
        for (var cell : row.entrySet())
        {
            // Payload keys that are neither mapped columns nor joined sets are dropped, since
            // there is nowhere to write them.
            if (type.column(cell.getKey()).isPresent()
                    || type.joins().stream().anyMatch(set -> set.property().equals(cell.getKey())))
            {
                unclaimed.put(cell.getKey(), cell.getValue());
            }
        }
        // Drop every field a newer version also carries; a newer version without a
        // readable payload stops the write altogether.
        for (var newer : changeLog.newerPayloads(type.type(), change.entityId(), change.changedAt(),
                change.nodeId()))
        {
            // A newer version with no payload gives no way to tell which fields it carries, so
            // nothing is written.
            if (newer == null)
            {
                return;
            }
            Map<String, Object> newerRow;
            try
            {
                newerRow = parse(newer);
            }
            catch (IllegalArgumentException unreadable)
            {
                return;
            }

            // Only fields absent from every newer payload survive. For example, with old fields a,
            // b, c and a newer payload holding b, only a and c are written.
            unclaimed.keySet().removeAll(newerRow.keySet());
            if (unclaimed.isEmpty())
            {
                return;
            }
        }
        if (unclaimed.isEmpty())
        {
            return;
        }
        // In PostgreSQL a failed statement aborts the whole transaction. The savepoint lets a
        // failed write of older fields be undone alone, so the change-log insert made just before
        // still commits and the change stays recorded as seen.
        jdbc.execute("SAVEPOINT " + UNCLAIMED_SAVEPOINT);
        try
        {
            if (writeColumns(type, change.entityId(), unclaimed, sourceNodeId))
            {
                log.info("{} {}: {} written from an older change - no newer version has them", type.type(),
                        change.entityId(), unclaimed.keySet());
                for (var hook : hooks)
                {
                    hook.afterApply(type.type(), change.entityId(), ChangeOperation.UPSERT, unclaimed, jdbc);
                }
            }
            jdbc.execute("RELEASE SAVEPOINT " + UNCLAIMED_SAVEPOINT);
        }
        catch (DataAccessException failure)
        {
            // A lost connection is rethrown: the rollback could not succeed then.
            rethrowIfConnectionLost(failure);
            // Without this rollback the transaction stays aborted, and every later statement,
            // including the commit of the change-log entry, would fail.
            jdbc.execute("ROLLBACK TO SAVEPOINT " + UNCLAIMED_SAVEPOINT);
            var sql = sqlException(failure);
            log.warn(
                    "{} {}: {} from an older change could not be written, the change is kept as lost: {}",
                    type.type(), change.entityId(), unclaimed.keySet(), sql == null ? failure.getMostSpecificCause().getMessage() : sql.getMessage());
        }
        catch (RuntimeException unreadable)
        {
            jdbc.execute("ROLLBACK TO SAVEPOINT " + UNCLAIMED_SAVEPOINT);
            log.warn(
                    "{} {}: {} from an older change could not be written, the change is kept as lost: {}",
                    type.type(), change.entityId(), unclaimed.keySet(), unreadable.getMessage());

        }
    }

    /**
     * Updates only the given columns and joined sets of an existing row. Returns
     * false when the row is not here.
     */
    private boolean writeColumns(EntityRegistry.Descriptor type, UUID entityId, Map<String, Object> row,
            String sourceNodeId)
    {
        var types = columnTypes(type.table());
        var sets = new ArrayList<String>();
        var values = new ArrayList<Object>();
        var binaryValues = new ArrayList<Map.Entry<EntityRegistry.Column, RowSnapshot.BinaryMarker>>();
        for (var column : type.columns())
        {
            if (!row.containsKey(column.property()))
            {
                continue;
            }
            var value = row.get(column.property());
            var marker = RowSnapshot.parseMarker(value);
            if (marker.isPresent())
            {
                binaryValues.add(Map.entry(column, marker.get()));
                continue;
            }
            sets.add(quote(column.column()) + " = " + placeholder(types, column.column()));
            values.add(sqlText(value));
        }
        var where = " WHERE " + quote(type.idColumn()) + " = " + placeholder(types, type.idColumn());
        var present = false;
        if (sets.isEmpty())
        {
            // No plain columns to update: only check that the row is here.
            present = !jdbc.query("SELECT 1 FROM " + quote(type.table()) + where, (rs, n) -> 1, entityId.toString())
                    .isEmpty();
        }
        else
        {
            values.add(entityId.toString());
            present = jdbc.update(
                    "UPDATE " + quote(type.table()) + " SET " + String.join(", ", sets) + where, values.toArray()) > 0;
        }
        // When the row is absent, no binaries are requested and no joined sets are touched.
        if (!present)
        {
            return false;
        }
        // Binary values come as markers; a body that differs locally is requested from the source.
        for (var binary : binaryValues)
        {
            // Binaries are compared only after the row is known to be here, so a missing row never
            // queues a request.
            if (!binaryMatches(type, binary.getKey(), entityId, binary.getValue()))
            {
                store.addPendingBinary(type.type(), entityId, binary.getKey().property(), sourceNodeId,
                        binary.getValue());
            }
        }
        for (var set : type.joins())
        {
            // A joined set is replaced only when the payload holds a collection for it. An absent
            // or non-collection value leaves it untouched, and an empty collection clears it.
            if (row.get(set.property()) instanceof Collection<?> members)
            {
                replaceMembers(set, entityId, members);
            }
        }
        return true;
    }

    // ── UPSERT: build a column-list upsert; Postgres casts each bound text ──

    private void upsertRow(EntityRegistry.Descriptor type, ChangeRecord change, Map<String, Object> row,
            String sourceNodeId)
    {
        // An upsert without usable data throws, which parks the change as a conflict instead of
        // writing an empty row.
        if (row == null || row.containsKey("_error"))
        {
            // A missing payload or one carrying an error marker has nothing to write.
            throw new IllegalArgumentException("Промяната няма четими данни");
        }
        var types = columnTypes(type.table());
        var columns = new ArrayList<String>();
        var values = new ArrayList<String>();
        var bindings = new ArrayList<Object>();
        // NOT NULL binary columns that get an empty placeholder on insert only,
        // so an update never overwrites a body already here.
        var spacerColumns = new ArrayList<String>();
        // The id column always goes first; the skip(1) below relies on that.
        columns.add(quote(type.idColumn()));
        values.add(placeholder(types, type.idColumn()));
        bindings.add(change.entityId().toString());
        for (var column : type.columns())
        {
            if (!row.containsKey(column.property()))
            {
                continue; // absent from the payload: treat as unchanged
            }
            var value = row.get(column.property());
            var marker = RowSnapshot.parseMarker(value);
            if (marker.isPresent())
            {
                // The binary body comes separately; request it unless the local one matches.
                if (!binaryMatches(type, column, change.entityId(), marker.get()))
                {
                    store.addPendingBinary(type.type(), change.entityId(), column.property(), sourceNodeId,
                            marker.get());
                }
                // A NOT NULL bytea column would reject an insert that has no value for it. An
                // empty string decoded from base64 gives an empty body that satisfies the
                // constraint until the real body arrives.
                if ("bytea".equals(types.get(column.column())) && notNullColumns(type.table()).contains(column.column()))
                {
                    columns.add(quote(column.column()));
                    values.add(placeholder(types, column.column()));
                    bindings.add("");
                    spacerColumns.add(quote(column.column()));
                }
                continue;
            }
            columns.add(quote(column.column()));
            values.add(placeholder(types, column.column()));
            bindings.add(sqlText(value));
        }
        // skip(1) drops the id column, which is always first. Placeholder binary columns are left
        // out so an update keeps a body already stored. When only the id and placeholders remain,
        // the upsert becomes DO NOTHING and an existing row is left as it is.
        var updates = columns.stream().skip(1).filter(column -> !spacerColumns.contains(column))
                .map(column -> column + " = EXCLUDED." + column).collect(Collectors.joining(", "));
        var sql = "INSERT INTO " + quote(type.table()) + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", values) + ") ON CONFLICT (" + quote(type.idColumn()) + ") "
                + (updates.isEmpty() ? "DO NOTHING" : "DO UPDATE SET " + updates);
        jdbc.update(sql, bindings.toArray());

        // Joined sets reset wholesale to the sender's snapshot.
        for (var set : type.joins())
        {
            if (row.get(set.property()) instanceof Collection<?> members)
            {
                replaceMembers(set, change.entityId(), members);
            }
        }
    }

    private void replaceMembers(EntityRegistry.JoinTable set, UUID entityId, Collection<?> members)
    {
        // The old members are removed first so the set ends up exactly as sent. ON CONFLICT DO
        // NOTHING absorbs repeated members.
        jdbc.update("DELETE FROM " + quote(set.table()) + " WHERE " + quote(set.keyColumn()) + " = CAST(? AS uuid)",
                entityId.toString());
        for (var member : members)
        {
            jdbc.update("INSERT INTO " + quote(set.table()) + " (" + quote(set.keyColumn()) + ", "
                    + quote(set.elementColumn()) + ") VALUES (CAST(? AS uuid), CAST(? AS uuid)) ON CONFLICT DO NOTHING",
                    entityId.toString(), String.valueOf(member));
        }
    }

    // ── DELETE ───────────────────────────────────────────────────────────────

    private void deleteRow(EntityRegistry.Descriptor type, UUID entityId)
    {
        // Join rows go first, then the row itself.
        for (var set : type.joins())
        {
            jdbc.update(
                    "DELETE FROM " + quote(set.table()) + " WHERE " + quote(set.keyColumn())
                            + " = CAST(? AS uuid)",
                    entityId.toString());
        }
        jdbc.update("DELETE FROM " + quote(type.table()) + " WHERE " + quote(type.idColumn()) + " = "
                + placeholder(columnTypes(type.table()), type.idColumn()), entityId.toString());
    }

    /**
     * Whether the local body of a binary column matches the marker's SHA-256;
     * false when the row or the body is missing.
     */
    private boolean binaryMatches(EntityRegistry.Descriptor type, EntityRegistry.Column column, UUID entityId,
            RowSnapshot.BinaryMarker marker)
    {
        var current = jdbc.query(
                "SELECT " + quote(column.column()) + " FROM " + quote(type.table())
                        + " WHERE " + quote(type.idColumn()) + " = " + placeholder(columnTypes(type.table()), type.idColumn()),
                (rs, n) -> rs.getBytes(1), entityId.toString());
        // A missing row or a null body counts as different, so the body is requested.
        return !current.isEmpty() && current.get(0) != null
                && RowSnapshot.sha256(current.get(0)).equals(marker.sha256());
    }

    private Outcome handleFailure(ChangeRecord change, String sourceNodeId, DataAccessException failure,
            boolean mayRetry)
    {
        var sql = sqlException(failure);
        var state = sql == null ? null : sql.getSQLState();
        var detail = sql == null ? failure.getMostSpecificCause().getMessage() : sql.getMessage();
        // 23503 is PostgreSQL's foreign-key violation: a row this one references is not here yet,
        // or was discarded.
        if ("23503".equals(state))
        {
            if (referencesDiscardedRow(change))
            {
                return discard(change,
                        "Свързаният запис е отхвърлен като начални данни");
            }
            store.park(change, sourceNodeId, "Чака свързан запис, който още не е пристигнал: " + detail, false);
            return Outcome.WAITING;
        }
        // 23505 is PostgreSQL's unique violation.
        if ("23505".equals(state))
        {
            return resolveUniqueConflict(change, sourceNodeId, detail, mayRetry);
        }
        log.warn("Change {} to {} {} could not be applied: {}", change.id(), change.entityType(), change.entityId(),
                detail);
        store.park(change, sourceNodeId, "Грешка при прилагане: " + detail, true);
        return Outcome.CONFLICT;
    }

    /**
     * A unique-key clash with a row under another id. A seeded (default) rival
     * gives way to a real row, or to a seeded one when the rival has the larger
     * id; two real rows that stand for the same record keep the one with the
     * smaller id, carrying over the newest edit. Otherwise seeded incoming data is
     * discarded and anything else is parked as a conflict.
     */
    private Outcome resolveUniqueConflict(ChangeRecord change, String sourceNodeId, String detail, boolean mayRetry)
    {
        var isSeed = ChangeLog.SEED.equals(change.changedBy());
        var type = registry.byType(change.entityType()).orElse(null);
        var row = change.payload() == null ? null : parse(change.payload());
        var rival = type == null || row == null ? Optional.<UUID>empty() : findRival(type, row, change.entityId());
        // mayRetry is false on the second attempt, so a clash that survives one eviction is parked
        // or discarded instead of looping.
        if (rival.isPresent() && mayRetry)
        {
            // The apply transaction has already rolled back here, so this and every later step
            // runs in its own new transaction.
            var rivalIsSeed = Boolean.TRUE.equals(transaction.execute(status ->
                    changeLog.replaceable(type.type(), rival.get())));
            // Two rows count as the same record only when the descriptor says the unique value is
            // their identity and neither row is seeded data.
            var sameRow = type.uniqueValueIsIdentity() && !rivalIsSeed && !isSeed;
            // Worked cases. A seeded rival yields to a real incoming row. Between two seeded rows,
            // the rival yields only when its id is larger. Between two real rows that stand for
            // the same record, the rival yields only when its id is larger. The smaller or equal
            // case is handled just above.
            var giveWay = (rivalIsSeed && (!isSeed || rival.get().compareTo(change.entityId()) > 0))
                    || (sameRow && rival.get().compareTo(change.entityId()) > 0);
            if (sameRow && rival.get().compareTo(change.entityId()) <= 0)
            {
                // The rival keeps its place; the incoming edit is carried over onto it.
                var cancelled = discard(change,
                        "Същият запис е тук под друг ключ: " + detail);
                carryOver(type, rival.get(), change, sourceNodeId);
                return cancelled;
            }
            if (giveWay)
            {
                // The rival's newest edit, to be carried over onto the incoming row.
                var successor = sameRow
                        ? transaction.execute(status ->
                        changeLog.winningVersion(type.type(), rival.get()))
                        : Optional.<ChangeRecord>empty();
                // The rival stays when it is still referenced.
                var evicted = Boolean.TRUE.equals(transaction.execute(status -> {
                    try
                    {
                        deleteRow(type, rival.get());
                        // The rival is marked discarded so its later changes are not applied
                        // again.
                        store.discard(type.type(), rival.get(),
                                (rivalIsSeed ? "Начални данни, заместени от " : "Същият запис, пристигнал под по-малък ключ от ")
                                        + change.nodeId());
                        return true;
                    }
                    catch (DataAccessException stillReferenced)
                    {
                        // Marking the transaction rollback-only also undoes the join rows deleted
                        // before the row delete failed. The rival is then left whole, and the code
                        // falls through to discard or park.
                        status.setRollbackOnly();
                        return false;
                    }
                }));
                if (evicted)
                {
                    log.info("{} {} {} gave way to {} from {}", rivalIsSeed ? "Default" : "The same",
                            type.type(), rival.get(), change.entityId(), change.nodeId());
                    Outcome applied;
                    try
                    {
                        // The retry goes through the full checks again, including the duplicate
                        // and version checks, now that the rival row is gone.
                        applied = transaction.execute(status ->
                                applyInTransaction(change, sourceNodeId));
                    }
                    catch (DataAccessException retryFailure)
                    {
                        rethrowIfConnectionLost(retryFailure);
                        return handleFailure(change, sourceNodeId, retryFailure, false);
                    }
                    // The rival's newest edit is carried onto the incoming row only after that row
                    // has been applied. successor is null only when the template returned no
                    // result.
                    if (applied == Outcome.APPLIED && successor != null)
                    {
                        successor.ifPresent(latest ->
                                carryOver(type, change.entityId(), latest, sourceNodeId));
                    }
                    return applied;
                }
            }
        }
        if (isSeed)
        {
            return discard(change,
                    "Начални данни, заместени от съществуващ запис: " + detail);
        }
        store.park(change, sourceNodeId, "Конфликт: друг запис вече използва същата уникална стойност - " + detail,
                true);
        return Outcome.CONFLICT;
    }

    /**
     * Writes the newest edit of a row that gave way onto the surviving row,
     * unless the survivor already holds a newer version. Failures are logged.
     */
    private void carryOver(EntityRegistry.Descriptor type, UUID survivor, ChangeRecord newest, String sourceNodeId)
    {
        if (newest.operation() == ChangeOperation.DELETE || newest.payload() == null)
        {
            return;
        }
        try
        {
            transaction.executeWithoutResult(status -> {
                var stored = changeLog.latest(type.type(), survivor);
                // The edit is carried only when it is newer than what the survivor already holds.
                // An equal or older edit is skipped.
                if (stored.isPresent() && !ChangeLog.isNewer(newest.changedAt(), newest.nodeId(), stored.get().changedAt(),
                        stored.get().nodeId()))
                {
                    return;
                }
                var row = new LinkedHashMap<>(parse(newest.payload()));
                // The recorded payload names the survivor, not the row that gave way.
                row.put(type.idProperty(), survivor.toString());
                // The id comes from the edit and the survivor together. Repeating the same carry
                // finds the existing entry and stops, while the same edit can still be carried
                // onto a different survivor.
                var carried = new ChangeRecord(carriedId(newest.id(), survivor),
                        newest.nodeId(), null, null, type.type(), survivor, ChangeOperation.UPSERT,
                        String.valueOf(sqlText(row)), newest.changedAt(), newest.changedBy());
                if (changeLog.exists(carried.id()))
                {
                    return;
                }
                var values = new LinkedHashMap<>(row);
                // The id is taken out so only the carried fields are written.
                values.remove(type.idProperty());
                writeColumns(type, survivor, values, sourceNodeId);
                changeLog.insert(carried);
                for (var hook : hooks)
                {
                    hook.afterApply(type.type(), survivor, ChangeOperation.UPSERT, values, jdbc);
                }
                log.info("{} {}: the newer edit {} of {} carried over", type.type(), survivor, newest.id(),
                        newest.entityId());
            });
        }
        catch (DataAccessException failure)
        {
            rethrowIfConnectionLost(failure);
            log.warn("{} {}: the newer edit {} of {} could not be carried over: {}", type.type(), survivor,
                    newest.id(), newest.entityId(), failure.getMostSpecificCause().getMessage());
        }
        catch (RuntimeException unreadable)
        {
            log.warn("{} {}: the newer edit {} of {} could not be carried over: {}", type.type(), survivor,
                    newest.id(), newest.entityId(), unreadable.getMessage());
        }
    }

    /**
     * Deterministic id of an edit carried over onto a surviving row, so the same
     * carry is recorded only once.
     */
    static UUID carriedId(UUID editId, UUID survivor)
    {
        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same two ids always yield the
        // same result.
        return UUID.nameUUIDFromBytes(("same-row:" + editId + ":" + survivor).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Another row holding the same values as the given row in one of the table's
     * unique keys.
     */
    private Optional<UUID> findRival(EntityRegistry.Descriptor type, Map<String, Object> row, UUID ownId)
    {
        var types = columnTypes(type.table());
        for (var key : uniqueKeys(type.table()))
        {
            var conditions = new ArrayList<String>();
            var values = new ArrayList<Object>();
            boolean usable = true;
            for (var name : key)
            {
                var column = type.columnNamed(name);
                // NULL values never clash in a unique index, so a key with a missing, unmapped or
                // null value cannot name a rival and is skipped.
                if (column.isEmpty() || !row.containsKey(column.get().property()) || row.get(column.get().property()) == null)
                {
                    usable = false;
                    break;
                }
                conditions.add(quote(name) + " = " + placeholder(types, name));
                values.add(sqlText(row.get(column.get().property())));
            }
            if (!usable)
            {
                continue;
            }
            // The row's own id is excluded, so only a row under another id counts as a rival.
            values.add(ownId.toString());
            var sql = "SELECT " + quote(type.idColumn()) + " FROM " + quote(type.table()) + " WHERE "
                    + String.join(" AND ", conditions)
                    + " AND " + quote(type.idColumn()) + " <> " + placeholder(types, type.idColumn()) + " LIMIT 1";
            // Keys are tried in catalog order, and the first key with a match decides the rival.
            var found = transaction.execute(status -> jdbc.query(sql, (rs, n) -> rs.getObject(1, UUID.class), values.toArray()));
            if (found != null && !found.isEmpty())
            {
                return Optional.of(found.get(0));
            }
        }
        return Optional.empty();
    }

    /**
     * Whether a reference column of the change points to a discarded row.
     */
    private boolean referencesDiscardedRow(ChangeRecord change)
    {
        var type = registry.byType(change.entityType()).orElse(null);
        if (type == null || change.payload() == null)
        {
            return false;
        }
        var row = parse(change.payload());
        // Payload values that are not UUIDs are skipped rather than failing the check.
        return Boolean.TRUE.equals(transaction.execute(status -> type.columns().stream().filter(EntityRegistry.Column::reference)
                .map(column -> row.get(column.property())).filter(value -> value != null).anyMatch(value -> {
                    try
                    {
                        return store.isDiscarded(UUID.fromString(String.valueOf(value)));
                    }
                    catch (IllegalArgumentException notAnId)
                    {
                        return false;
                    }
                })));
    }

    /**
     * Marks the entity discarded, records the change and drops its parked copy, in
     * one transaction.
     */
    private Outcome discard(ChangeRecord change, String reason)
    {
        transaction.executeWithoutResult(status -> {
            store.discard(change.entityType(), change.entityId(), reason);
            changeLog.insert(change);
            store.unpark(change.id());
        });
        return Outcome.DISCARDED;
    }

    /**
     * A lost connection is not the change's fault: it is rethrown instead of
     * being handled as a failed change.
     */
    private static void rethrowIfConnectionLost(DataAccessException failure)
    {
        if (connectionLost(failure))
        {
            throw failure;
        }
    }

    /** No connection could be obtained, or the SQLSTATE is of class 08. */
    static boolean connectionLost(DataAccessException failure)
    {
        var sql = sqlException(failure);
        return failure instanceof CannotGetJdbcConnectionException
                || sql != null && sql.getSQLState() != null && sql.getSQLState().startsWith("08");
    }

    /** The first SQLException in the cause chain, or null. */
    private static SQLException sqlException(Throwable failure)
    {
        // Spring wraps the driver exception, so the cause chain is walked to find the SQLSTATE.
        for (var cause = failure; cause != null; cause = cause.getCause())
        {
            if (cause instanceof SQLException sql)
            {
                return sql;
            }
        }
        return null;
    }

    // ── metadata + SQL helpers ──────────────────────────────────────────────

    /**
     * Column names and formatted types of a table, cached per table.
     */
    private Map<String, String> columnTypes(String table)
    {
        // Each table's metadata is read once and kept for the life of this instance. An empty
        // result makes every placeholder a plain "?".
        return columnTypes.computeIfAbsent(table,
                key -> transaction
                        .execute(status -> jdbc
                                .query("SELECT a.attname, format_type(a.atttypid, a.atttypmod)\nFROM pg_attribute a\nWHERE a.attrelid = CAST(? AS regclass) AND a.attnum > 0 AND NOT a.attisdropped\n",
                                        (rs, n) -> Map.entry(rs.getString(1), rs.getString(2)), key)
                                .stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))));
    }

    private Set<String> notNullColumns(String table)
    {
        return notNullColumns.computeIfAbsent(table,
                key -> Set.copyOf(transaction.execute(status -> jdbc.query(
                        "SELECT a.attname\nFROM pg_attribute a\nWHERE a.attrelid = CAST(? AS regclass) AND a.attnum > 0 AND NOT a.attisdropped AND a.attnotnull\n",
                        (rs, n) -> rs.getString(1), key))));
    }

    /**
     * Unique indexes other than the primary key, as lists of column names;
     * expression indexes are left out.
     */
    private List<List<String>> uniqueKeys(String table)
    {
        return uniqueKeys.computeIfAbsent(table,
                key -> transaction
                        .execute(status -> jdbc
                                .query("SELECT array_to_string(ARRAY(\n           SELECT a.attname FROM unnest(i.indkey) k\n           JOIN pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = k), ',')\nFROM pg_index i\nWHERE i.indrelid = CAST(? AS regclass) AND i.indisunique AND NOT i.indisprimary\n  AND i.indexprs IS NULL AND NOT (0 = ANY (i.indkey))\n",
                                        (rs, n) -> Arrays.asList(rs.getString(1).split(",")), key)));
    }

    private static String placeholder(Map<String, String> types, String column)
    {
        var type = types.get(column);
        // Text-like columns, and columns missing from the catalog map, bind the text as it is.
        if (type == null || type.startsWith("character") || type.equals("text"))
        {
            return "?";
        }
        if (type.equals("bytea"))
        {
            // Binary values are expected as base64 text.
            return "decode(?, 'base64')";
        }
        // The text is read as a moment first, then converted to the column's type.
        if (type.startsWith("timestamp") && type.endsWith("without time zone"))
        {
            // Casting text with an offset straight to timestamp without time zone would silently
            // drop the offset. Going through timestamp with time zone first turns the offset into
            // the session's local time.
            return "CAST(CAST(? AS timestamp with time zone) AS " + type + ")";
        }
        return "CAST(? AS " + type + ")";
    }

    /**
     * Text form of a payload value for binding; maps and collections as JSON.
     */
    private static Object sqlText(Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof BigDecimal decimal)
        {
            // toString() may use exponent notation; plain text casts cleanly.
            return decimal.toPlainString();
        }
        if (value instanceof Map || value instanceof Collection)
        {
            try
            {
                // Maps and collections reach jsonb or array columns as JSON text and are cast
                // server-side.
                return ReplicationJson.mapper().writeValueAsString(value);
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Стойността не може да се запише", e);
            }
        }
        // Other values, such as booleans, numbers and UUIDs, bind as their string form and are
        // cast server-side.
        return String.valueOf(value);
    }

    private static Map<String, Object> parse(String payload)
    {
        try
        {
            // Any read failure becomes IllegalArgumentException, which the callers catch to skip
            // or park the change.
            return ReplicationJson.mapper().readValue(payload, ROW);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Промяната не може да се прочете: " + e.getMessage(), e);
        }
    }

    private static String quote(String identifier)
    {
        return Sql.quote(identifier);
    }
}
