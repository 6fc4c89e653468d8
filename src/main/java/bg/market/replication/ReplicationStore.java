/*
 * Keeps the bookkeeping for replication in SQL tables through a single JdbcTemplate, with one
 * method group per table. Each peer has a pull cursor that records how far it has been read and
 * how recent attempts went. Changes that cannot be applied are parked in an inbox, picked up again
 * by retryable and removed by unpark. Awaited binary fields carry a failure counter, and discarded
 * entities, key/value state and per-type column hashes are also stored here. Most writes are
 * upserts on a natural key, so repeating a call updates the row instead of adding a duplicate.
 */
package bg.market.replication;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Всички поддържащи репликацията таблици: курсори към пирове, опашка от промени
 * за прилагане ({@code replication_inbox}), чакащи двоични полета, изхвърлени
 * перманентно записи и служебно състояние.
 */
@Component
public class ReplicationStore {

    /**
     * Every public method goes through this template and runs exactly one SQL statement.
     */
    private final JdbcTemplate jdbc;

    public ReplicationStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Курсорът към един пир: докъде сме изтеглили, кога и как е минало последно. */
    public record Cursor(String peerNodeId,
                         String logId,
                         ChangeLog.Position position,
                         Instant lastSuccessAt,
                         Instant lastAttemptAt,
                         String lastError,
                         int consecutiveFailures,
                         Long clockSkewMillis,
                         long receivedChanges) {
        /**
         * Fallback for a peer that has no row yet: no log id, position START, no timestamps, and
         * zero failures and changes.
         */
        static Cursor empty(String peerNodeId) {
            return new Cursor(peerNodeId, null, ChangeLog.Position.START,
                    null, null, null, 0, null, 0);
        }
    }

    /** Записът в опашката за прилагане. */
    public record InboxItem(UUID changeId,
                            String sourceNodeId,
                            String entityType,
                            UUID entityId,
                            String changeJson,
                            String reason,
                            boolean conflict,
                            int attempts,
                            Instant firstFailedAt,
                            Instant lastFailedAt) {
    }

    /** Двоично поле, което чака да пристигне от пира. */
    public record PendingBinary(String entityType,
                                UUID entityId,
                                String property,
                                String sourceNodeId,
                                long length,
                                String sha256,
                                int attempts) {
    }

    // ----------------------------------------------------------------- курсори

    public Cursor cursor(String peerNodeId) {
        // getLong and getInt read SQL NULL as 0, so a row without a position gives Position(0, 0)
        // rather than START. The cast of getObject keeps a missing clock skew as null instead of
        // 0. With no row at all, the result is Cursor.empty.
        return jdbc.query("SELECT * FROM replication_cursors WHERE peer_node_id = ?",
                (rs, i) -> new Cursor(
                        rs.getString("peer_node_id"),
                        rs.getString("log_id"),
                        new ChangeLog.Position(rs.getLong("last_tx"), rs.getLong("last_sequence")),
                        instant(rs.getObject("last_success_at", OffsetDateTime.class)),
                        instant(rs.getObject("last_attempt_at", OffsetDateTime.class)),
                        rs.getString("last_error"),
                        rs.getInt("consecutive_failures"),
                        (Long) rs.getObject("clock_skew_millis"),
                        rs.getLong("received_changes")),
                peerNodeId).stream().findFirst().orElse(Cursor.empty(peerNodeId));
    }

    /**
     * Upserts the cursor after a successful pull. The new position, log id and skew replace the
     * old values, the error is cleared and the failure count resets to 0. Received changes
     * accumulate: a stored 120 plus receivedNow 30 gives 150.
     */
    public void cursorSuccess(String peerNodeId, String logId, ChangeLog.Position position,
                              Long clockSkewMillis, long receivedNow) {
        // A single timestamp is taken so that last_success_at and last_attempt_at are exactly
        // equal for this call.
        OffsetDateTime now = now();
        jdbc.update("""
                INSERT INTO replication_cursors (peer_node_id, log_id, last_tx, last_sequence, last_success_at,
                                                 last_attempt_at, last_error, consecutive_failures,
                                                 clock_skew_millis, received_changes)
                VALUES (?, ?, ?, ?, ?, ?, NULL, 0, ?, ?)
                ON CONFLICT (peer_node_id) DO UPDATE SET
                    log_id = EXCLUDED.log_id,
                    last_tx = EXCLUDED.last_tx,
                    last_sequence = EXCLUDED.last_sequence,
                    last_success_at = EXCLUDED.last_success_at,
                    last_attempt_at = EXCLUDED.last_attempt_at,
                    last_error = NULL,
                    consecutive_failures = 0,
                    clock_skew_millis = EXCLUDED.clock_skew_millis,
                    received_changes = replication_cursors.received_changes + EXCLUDED.received_changes
                """,
                peerNodeId, logId, position.tx(), position.sequence(),
                now, now, clockSkewMillis, receivedNow);
    }

    /**
     * Records a failed pull without touching the position, log id or last success. This lets the
     * next successful pull resume from the same place.
     */
    public void cursorFailure(String peerNodeId, String error) {
        // A first failure creates a row holding only the attempt time, the error and a count of 1.
        // Each later failure adds one, so 2 becomes 3, until cursorSuccess resets it. The error
        // text is cut to 2000 characters.
        jdbc.update("""
                INSERT INTO replication_cursors (peer_node_id, last_attempt_at, last_error, consecutive_failures)
                VALUES (?, ?, ?, 1)
                ON CONFLICT (peer_node_id) DO UPDATE SET
                    last_attempt_at = EXCLUDED.last_attempt_at,
                    last_error = EXCLUDED.last_error,
                    consecutive_failures = replication_cursors.consecutive_failures + 1
                """,
                peerNodeId, now(), truncate(error, 2_000));
    }

    /** Дали поне едно изтегляне от пир някога е минало успешно. */
    public boolean hasEverPulled() {
        // Boolean.TRUE.equals turns a null result into false instead of failing on unboxing.
        return Boolean.TRUE.equals(jdbc.queryForObject(
                "SELECT EXISTS (SELECT 1 FROM replication_cursors WHERE last_success_at IS NOT NULL)",
                Boolean.class));
    }

    // ----------------------------------------------------------------- опашка

    /**
     * Оставя промяна, която не може да бъде приложена веднага. Повторното оставяне
     * на същата промяна обновява причината и увеличава броя опити.
     */
    public void park(ChangeRecord change, String sourceNodeId, String reason, boolean conflict) {
        // On the first park, first_failed_at and last_failed_at share this value. On repeats, only
        // last_failed_at moves.
        OffsetDateTime now = now();
        // A repeated park of the same change_id keeps the original JSON, source and
        // first_failed_at, and replaces only the reason and conflict flag. Because json(change) is
        // evaluated before the update runs, a serialization failure throws before anything is
        // written.
        jdbc.update("""
                INSERT INTO replication_inbox (change_id, source_node_id, entity_type, entity_id, change_json,
                                               reason, conflict, attempts, first_failed_at, last_failed_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, 1, ?, ?)
                ON CONFLICT (change_id) DO UPDATE SET
                    reason = EXCLUDED.reason,
                    conflict = EXCLUDED.conflict,
                    attempts = replication_inbox.attempts + 1,
                    last_failed_at = EXCLUDED.last_failed_at
                """,
                change.id(), sourceNodeId, change.entityType(), change.entityId(), json(change),
                truncate(reason, 2_000), conflict, now, now);
    }

    /**
     * Deleting a change_id that is not parked affects no rows and raises no error.
     */
    public void unpark(UUID changeId) {
        jdbc.update("DELETE FROM replication_inbox WHERE change_id = ?", changeId);
    }

    /**
     * Кандидатите за повторно прилагане. Конфликтите се пробват отново най-рано
     * минута след последния неуспех.
     */
    public List<InboxItem> retryable(int limit) {
        // Non-conflicts are always eligible. ORDER BY conflict puts false before true, so they
        // come first, oldest first_failed_at first. The one-minute wait is measured with the
        // database clock now(), while last_failed_at is written from the application's UTC clock.
        return jdbc.query("""
                SELECT * FROM replication_inbox
                WHERE conflict = FALSE OR last_failed_at < now() - INTERVAL '1 minute'
                ORDER BY conflict, first_failed_at
                LIMIT ?
                """,
                (rs, i) -> inboxItem(rs), limit);
    }

    /**
     * This listing order is the reverse of retryable: conflicts first, then the most recently
     * failed.
     */
    public List<InboxItem> inbox(int limit) {
        return jdbc.query("""
                SELECT * FROM replication_inbox
                ORDER BY conflict DESC, last_failed_at DESC
                LIMIT ?
                """,
                (rs, i) -> inboxItem(rs), limit);
    }

    /**
     * Returns an empty Optional when the change is not parked.
     */
    public Optional<InboxItem> inboxItem(UUID changeId) {
        return jdbc.query("SELECT * FROM replication_inbox WHERE change_id = ?",
                (rs, i) -> inboxItem(rs), changeId).stream().findFirst();
    }

    /**
     * Moves last_failed_at an hour back so that a conflict passes the one-minute filter in
     * retryable on its next run. It also lowers the item in inbox ordering. The return value is
     * false when no row matched.
     */
    public boolean retrySoon(UUID changeId) {
        return jdbc.update("""
                UPDATE replication_inbox
                SET last_failed_at = now() - INTERVAL '1 hour'
                WHERE change_id = ?
                """, changeId) > 0;
    }

    public int inboxCount(boolean conflict) {
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM replication_inbox WHERE conflict = ?", Integer.class, conflict);
        // COUNT always yields a row; the null check only guards the unboxing.
        return n == null ? 0 : n;
    }

    // ---------------------------------------------------------- двоични полета

    public void addPendingBinary(String entityType, UUID entityId, String property,
                                 String sourceNodeId, RowSnapshot.BinaryMarker marker) {
        // Keyed on type, entity and property. A newer marker replaces source, length and hash and
        // resets attempts to 0. created_at is kept from the first insert, so the item keeps its
        // place in the queue.
        jdbc.update("""
                INSERT INTO replication_pending_binaries (entity_type, entity_id, property, source_node_id,
                                                          length, sha256, attempts, created_at)
                VALUES (?, ?, ?, ?, ?, ?, 0, ?)
                ON CONFLICT (entity_type, entity_id, property) DO UPDATE SET
                    source_node_id = EXCLUDED.source_node_id,
                    length = EXCLUDED.length,
                    sha256 = EXCLUDED.sha256,
                    attempts = 0
                """,
                entityType, entityId, property, sourceNodeId, marker.length(), marker.sha256(), now());
    }

    /**
     * Deletes the row for this type, entity and property; when no such row exists, nothing
     * changes.
     */
    public void removePendingBinary(String entityType, UUID entityId, String property) {
        jdbc.update("DELETE FROM replication_pending_binaries WHERE entity_type = ? AND entity_id = ? AND property = ?",
                entityType, entityId, property);
    }

    /** Чакащите двоични полета, без тези с 20 или повече неуспеха. */
    public List<PendingBinary> pendingBinaries(int limit) {
        // Oldest first. Rows that reached 20 failures stay in the table and are still counted by
        // pendingBinaryCount, but are no longer returned here.
        return jdbc.query("""
                SELECT * FROM replication_pending_binaries
                WHERE attempts < 20
                ORDER BY created_at
                LIMIT ?
                """,
                (rs, i) -> new PendingBinary(
                        rs.getString("entity_type"),
                        rs.getObject("entity_id", UUID.class),
                        rs.getString("property"),
                        rs.getString("source_node_id"),
                        rs.getLong("length"),
                        rs.getString("sha256"),
                        rs.getInt("attempts")),
                limit);
    }

    /**
     * After 20 calls for the same key, the row drops out of pendingBinaries until addPendingBinary
     * resets its attempts.
     */
    public void pendingBinaryFailed(String entityType, UUID entityId, String property) {
        jdbc.update("UPDATE replication_pending_binaries SET attempts = attempts + 1 "
                + "WHERE entity_type = ? AND entity_id = ? AND property = ?",
                entityType, entityId, property);
    }

    /**
     * This counts every pending row, including those excluded from pendingBinaries for having 20
     * or more failures.
     */
    public int pendingBinaryCount() {
        Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM replication_pending_binaries", Integer.class);
        return n == null ? 0 : n;
    }

    // ------------------------------------------------------------ изхвърлени

    /** Записва перманентно изхвърлен запис. Втори път за същия да не прави нищо. */
    public void discard(String entityType, UUID entityId, String reason) {
        // DO NOTHING keeps the first reason and time for a given type and id; later calls with the
        // same key are ignored.
        jdbc.update("""
                INSERT INTO replication_discarded (entity_type, entity_id, reason, discarded_at)
                VALUES (?, ?, ?, ?) ON CONFLICT (entity_type, entity_id) DO NOTHING
                """,
                entityType, entityId, truncate(reason, 2_000), now());
    }

    /**
     * Matches on entity_id alone, so a discard recorded under any entity type answers true.
     */
    public boolean isDiscarded(UUID entityId) {
        return Boolean.TRUE.equals(jdbc.queryForObject(
                "SELECT EXISTS (SELECT 1 FROM replication_discarded WHERE entity_id = ?)",
                Boolean.class, entityId));
    }

    // --------------------------------------------------------------- състояние

    public Optional<String> state(String key) {
        // Returns an empty Optional when the key has never been stored.
        return jdbc.query("SELECT value FROM replication_state WHERE key = ?",
                (rs, i) -> rs.getString(1), key).stream().findFirst();
    }

    /**
     * Overwrites the value and stamps updated_at on every call, even when the value has not
     * changed.
     */
    public void putState(String key, String value) {
        jdbc.update("""
                INSERT INTO replication_state (key, value, updated_at) VALUES (?, ?, ?)
                ON CONFLICT (key) DO UPDATE SET value = EXCLUDED.value, updated_at = EXCLUDED.updated_at
                """,
                key, value, now());
    }

    // ----------------------------------------- версия на схемата на всеки тип

    /** Хешовете от регистъра на версиите — кой тип с какво се е писал до сега. */
    public Map<String, String> typeColumnHashes() {
        // A LinkedHashMap keeps the entity_type order produced by the ORDER BY.
        Map<String, String> hashes = new LinkedHashMap<>();
        // The row callback runs once per result row and fills the map; nothing is returned from
        // the query itself.
        jdbc.query("SELECT entity_type, columns_hash FROM replication_type_columns ORDER BY entity_type",
                rs -> {
                    hashes.put(rs.getString(1), rs.getString(2));
                });
        return hashes;
    }

    /** Колоните, под които е записан хешът на един тип. */
    public Optional<String> typeColumns(String entityType) {
        return jdbc.query("SELECT columns FROM replication_type_columns WHERE entity_type = ?",
                (rs, i) -> rs.getString(1), entityType).stream().findFirst();
    }

    /** Записва версията на един тип или я обновява, ако хешът е различен. */
    public void recordTypeColumns(String entityType, String columnsHash, String columns) {
        // The WHERE on DO UPDATE skips the update when the hash is unchanged. As a result, since
        // keeps the time the current hash was first recorded, and only a different hash replaces
        // the columns and the time.
        jdbc.update("""
                INSERT INTO replication_type_columns (entity_type, columns_hash, columns, since) VALUES (?, ?, ?, ?)
                ON CONFLICT (entity_type) DO UPDATE SET columns_hash = EXCLUDED.columns_hash,
                    columns = EXCLUDED.columns, since = EXCLUDED.since
                WHERE replication_type_columns.columns_hash <> EXCLUDED.columns_hash
                """,
                entityType, columnsHash, columns, now());
    }

    // --------------------------------------------------------------- помощни

    private static InboxItem inboxItem(ResultSet rs) throws SQLException {
        // Shared row mapper for retryable, inbox and inboxItem. Null timestamps stay null through
        // instant.
        return new InboxItem(
                rs.getObject("change_id", UUID.class),
                rs.getString("source_node_id"),
                rs.getString("entity_type"),
                rs.getObject("entity_id", UUID.class),
                rs.getString("change_json"),
                rs.getString("reason"),
                rs.getBoolean("conflict"),
                rs.getInt("attempts"),
                instant(rs.getObject("first_failed_at", OffsetDateTime.class)),
                instant(rs.getObject("last_failed_at", OffsetDateTime.class)));
    }

    /**
     * Wraps the checked serialization exception in an unchecked one so that park can call it
     * inline.
     */
    private static String json(ChangeRecord change) {
        try {
            return ReplicationJson.mapper().writeValueAsString(change);
        } catch (Exception e) {
            throw new IllegalStateException("Промяната не може да се запише в опашката", e);
        }
    }

    /**
     * All timestamps written from Java are taken in UTC.
     */
    private static OffsetDateTime now() {
        return OffsetDateTime.now(ZoneOffset.UTC);
    }

    /**
     * Passes SQL NULL through as null instead of failing.
     */
    private static Instant instant(OffsetDateTime value) {
        return value == null ? null : value.toInstant();
    }

    /**
     * Null and short text are returned unchanged. A 2500-character text keeps its first 2000
     * characters.
     */
    private static String truncate(String text, int max) {
        return text != null && text.length() > max ? text.substring(0, max) : text;
    }
}
