package bg.market.replication;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

/** Журналът на промените ({@code change_log}) по тип и идентификатор на елемент. */
@Component
public class ChangeLog {

  public static final String BASELINE = "replication:baseline";
  /**
   * Marker in changed_by for seed rows. Several queries below exclude rows carrying it, and they
   * count a null changed_by as not seed.
   */
  public static final String SEED = "replication:seed";

  /**
   * Expects a non-null changed_at and an operation stored as a ChangeOperation name; otherwise
   * mapping the row throws.
   */
  private static final RowMapper<ChangeRecord> RECORD =
      (rs, i) ->
          new ChangeRecord(
              rs.getObject("id", UUID.class),
              rs.getString("node_id"),
              rs.getLong("tx"),
              rs.getLong("sequence"),
              rs.getString("entity_type"),
              rs.getObject("entity_id", UUID.class),
              ChangeOperation.valueOf(rs.getString("operation")),
              rs.getString("payload"),
              rs.getObject("changed_at", OffsetDateTime.class).toInstant(),
              rs.getString("changed_by"));

  private final JdbcTemplate jdbc;
  private final Clock clock;

  /** Последната издадена или наблюдавана отметка; отметките са строго растящи. */
  private Instant newest;

  @Autowired
  public ChangeLog(JdbcTemplate jdbc) {
    this(jdbc, Clock.systemUTC());
  }

  /** За тест - с подаден часовник. */
  ChangeLog(JdbcTemplate jdbc, Clock clock) {
    this.jdbc = jdbc;
    this.clock = clock;
  }

  /** Отметка за нов локален запис: строго след всичко вече наблюдавано. */
  public synchronized Instant stamp() {
    /* Микросекунди, защото базата пази времето с микросекундна точност. */
    var candidate = clock.instant().truncatedTo(ChronoUnit.MICROS);
    var floor = newest();
    // If the clock has not moved past the floor, step one microsecond beyond it: floor
    // 10:00:00.000005 and clock 10:00:00.000003 give 10:00:00.000006.
    var chosen = candidate.isAfter(floor) ? candidate : floor.plus(1, ChronoUnit.MICROS);
    newest = chosen;
    return chosen;
  }

  /** Отбелязва наблюдавана отметка; твърде далеч в бъдещето се пренебрегва. */
  private synchronized void observe(Instant changedAt) {
    // Null stamps and stamps more than MAX_FOLLOW ahead of this node's clock are ignored, so one
    // far-future remote stamp cannot drag every later local stamp with it.
    if (changedAt == null || changedAt.isAfter(clock.instant().plus(MAX_FOLLOW))) {
      return;
    }
    var floor = newest();
    if (changedAt.isAfter(floor)) {
      // Truncated to the stored precision, so newest never holds digits the table cannot keep.
      newest = changedAt.truncatedTo(ChronoUnit.MICROS);
    }
  }

  /** Колко напред спрямо часовника на възела се приема наблюдавана отметка. */
  static final Duration MAX_FOLLOW = Duration.ofHours(1);

  /** Най-новата известна отметка. Първо се чете от базата, след това само расте. */
  private Instant newest() {
    // Loaded once on first use. An empty table, or one holding only stamps beyond the MAX_FOLLOW
    // bound, starts from the epoch.
    if (newest == null) {
      /* Отметки отвъд MAX_FOLLOW не се вземат предвид. */
      var latest =
          jdbc.queryForObject(
              "SELECT max(changed_at) FROM change_log WHERE changed_at <= ?",
              OffsetDateTime.class,
              OffsetDateTime.ofInstant(clock.instant().plus(MAX_FOLLOW), ZoneOffset.UTC));
      newest = latest == null ? Instant.EPOCH : latest.toInstant();
    }
    return newest;
  }

  /** Записва промяната; повторен запис със същия id се пропуска. */
  public void insert(ChangeRecord change) {
    // Observed before the insert, even when the id already exists, so later local stamps still
    // sort after this one.
    observe(change.changedAt());
    jdbc.update(
        "INSERT INTO change_log (id, node_id, entity_type, entity_id, operation, payload, changed_at, changed_by)\n"
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)\n"
            + "ON CONFLICT (id) DO NOTHING\n",
        change.id(),
        change.nodeId(),
        change.entityType(),
        change.entityId(),
        change.operation().name(),
        change.payload(),
        OffsetDateTime.ofInstant(change.changedAt(), ZoneOffset.UTC),
        change.changedBy());
  }

  public boolean exists(UUID changeId) {
    return Boolean.TRUE.equals(
        jdbc.queryForObject(
            "SELECT EXISTS (SELECT 1 FROM change_log WHERE id = ?)", Boolean.class, changeId));
  }

  /** Версията, която в момента представлява елемента, и кой я е записал. */
  public Optional<Version> latest(String entityType, UUID entityId) {
    // Same order as winningVersions and winningVersion: latest changed_at, then greater node_id as
    // in isNewer, then greater sequence. Changing one of the three alone makes them pick different
    // winners.
    return jdbc.query(
            "SELECT id, node_id, changed_at, changed_by, operation FROM change_log\n"
                + "WHERE entity_type = ? AND entity_id = ?\n"
                + "ORDER BY changed_at DESC, node_id DESC, sequence DESC\n"
                + "LIMIT 1\n",
            (rs, i) ->
                new Version(
                    rs.getObject("id", UUID.class),
                    rs.getString("node_id"),
                    rs.getObject("changed_at", OffsetDateTime.class).toInstant(),
                    rs.getString("changed_by"),
                    ChangeOperation.valueOf(rs.getString("operation"))),
            entityType,
            entityId)
        .stream()
        .findFirst();
  }

  public record Version(
      UUID changeId, String nodeId, Instant changedAt, String changedBy,
      ChangeOperation operation) {}

  /** Победителят за всеки елемент от типа - с payload, не само версията. */
  public List<ChangeRecord> winningVersions(String entityType) {
    // PostgreSQL DISTINCT ON keeps the first row per entity_id in ORDER BY order, so the ordering
    // must begin with entity_id.
    return jdbc.query(
        "SELECT DISTINCT ON (entity_id) * FROM change_log\n"
            + "WHERE entity_type = ?\n"
            + "ORDER BY entity_id, changed_at DESC, node_id DESC, sequence DESC\n",
        RECORD,
        entityType);
  }

  /** Победителят за един елемент. */
  public Optional<ChangeRecord> winningVersion(String entityType, UUID entityId) {
    return jdbc.query(
            "SELECT * FROM change_log\n"
                + "WHERE entity_type = ? AND entity_id = ?\n"
                + "ORDER BY changed_at DESC, node_id DESC, sequence DESC\n"
                + "LIMIT 1\n",
            RECORD,
            entityType,
            entityId)
        .stream()
        .findFirst();
  }

  /** Payload-ите на версиите на елемента, по-нови от дадената по (changed_at, node_id). */
  public List<String> newerPayloads(
      String entityType, UUID entityId, Instant changedAt, String nodeId) {
    var at = OffsetDateTime.ofInstant(changedAt, ZoneOffset.UTC);
    // Same comparison as isNewer: a strictly later changed_at, or the same instant from a greater
    // node_id. Versions from the same node at the same instant are not returned.
    return jdbc.query(
        "SELECT payload FROM change_log\n"
            + "WHERE entity_type = ? AND entity_id = ? AND (changed_at > ? OR (changed_at = ? AND node_id > ?))\n",
        (rs, i) -> rs.getString(1),
        entityType,
        entityId,
        at,
        at,
        nodeId);
  }

  /** Най-новият payload от типа, записан от възела, без записите от seed. */
  public Optional<String> newestOwnPayload(String entityType, String nodeId) {
    // COALESCE keeps rows with a null changed_by, which a plain <> comparison would drop.
    return jdbc.query(
            "SELECT payload FROM change_log\n"
                + "WHERE entity_type = ? AND node_id = ? AND COALESCE(changed_by, '') <> ? AND payload IS NOT NULL\n"
                + "ORDER BY changed_at DESC, sequence DESC\n"
                + "LIMIT 1\n",
            (rs, i) -> rs.getString(1),
            entityType,
            nodeId,
            ChangeLog.SEED)
        .stream()
        .findFirst();
  }

  /**
   * Елементите, в чийто payload има поне едно от дадените полета, подредени по id и след
   * {@code after}, ако е подаден.
   */
  public List<UUID> rowsCarrying(
      String entityType, Collection<String> properties, UUID after, int limit) {
    // Arguments follow the placeholders in order: type, one pattern per property, the optional
    // after id, then the limit.
    var arguments = new ArrayList<>();
    arguments.add(entityType);
    arguments.addAll(namePatterns(properties));
    if (after != null) {
      arguments.add(after);
    }
    arguments.add(limit);
    return jdbc.query(
        "SELECT DISTINCT entity_id FROM change_log WHERE entity_type = ? AND payload IS NOT NULL AND ("
            + String.join(" OR ", Collections.nCopies(properties.size(), "payload LIKE ?"))
            + ")"
            + (after == null ? "" : " AND entity_id > ?")
            + " ORDER BY entity_id LIMIT ?",
        (rs, i) -> rs.getObject(1, UUID.class),
        arguments.toArray());
  }

  /** Всички версии на елемента, в чийто payload присъства някое от полетата, от най-новата. */
  public List<ChangeRecord> versionsCarrying(
      String entityType, UUID entityId, Collection<String> properties) {
    var arguments = new ArrayList<>();
    arguments.add(entityType);
    arguments.add(entityId);
    arguments.addAll(namePatterns(properties));
    return jdbc.query(
        "SELECT * FROM change_log WHERE entity_type = ? AND entity_id = ? AND payload IS NOT NULL AND ("
            + String.join(
                " OR ", Collections.nCopies(properties.size(), "payload LIKE ?"))
            + ") ORDER BY changed_at DESC, node_id DESC, sequence DESC",
        RECORD,
        arguments.toArray());
  }

  /** LIKE шаблони за ключовете в JSON; специалните за LIKE символи се екранират. */
  private static List<String> namePatterns(Collection<String> properties) {
    // An empty collection would produce an empty "()" condition, which is not valid SQL.
    if (properties.isEmpty()) {
      throw new IllegalArgumentException("no properties");
    }
    // Matches the quoted key followed by a colon; backslash is the default LIKE escape in
    // PostgreSQL. Property a_b gives %"a\_b":%.
    return properties.stream()
        .map(
            p -> "%\"" + p.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "\":%")
        .toList();
  }

  /** Дали елементът няма други записи освен тези от seed. */
  public boolean replaceable(String entityType, UUID entityId) {
    // Also true when the element has no records at all.
    return Boolean.TRUE.equals(
        jdbc.queryForObject(
            "SELECT NOT EXISTS (SELECT 1 FROM change_log WHERE entity_type = ? AND entity_id = ?\n"
                + "                   AND COALESCE(changed_by, '') <> ?)\n",
            Boolean.class,
            entityType,
            entityId,
            ChangeLog.SEED));
  }

  /** Промените след позицията {@code after}, в ред на commit-а. */
  public List<ChangeRecord> since(Position after, int limit) {
    /* Само транзакции под xmin на текущия snapshot, за да не се прескочат още незавършени. */
    return jdbc.query(
        "SELECT * FROM change_log\n"
            + "WHERE (tx, sequence) > (?, ?)\n"
            + "  AND tx < pg_snapshot_xmin(pg_current_snapshot())::text::bigint\n"
            + "ORDER BY tx, sequence\n"
            + "LIMIT ?\n",
        RECORD,
        after.tx(),
        after.sequence(),
        limit);
  }

  public long count() {
    Long n = jdbc.queryForObject("SELECT COUNT(*) FROM change_log", Long.class);
    return n == null ? 0 : n;
  }

  /** Позиция в потока: (транзакция, поредност). */
  public record Position(long tx, long sequence) {
    /**
     * The row comparison in since is lexicographic, so START reads every row with a positive tx or
     * sequence.
     */
    public static final Position START = new Position(0L, 0L);

    public boolean isStart() {
      return tx == 0 && sequence == 0;
    }
  }

  /** Брой записани от възела елементи по тип, без записите от seed. */
  public Map<String, Long> authoredBy(String nodeId) {
    // Insertion order keeps the entity_type order from the query.
    var counts = new LinkedHashMap<String, Long>();
    jdbc.query(
        "SELECT entity_type, COUNT(DISTINCT entity_id) FROM change_log\n"
            + "WHERE node_id = ? AND COALESCE(changed_by, '') <> ?\n"
            + "GROUP BY entity_type ORDER BY entity_type\n",
        rs -> {
          counts.put(rs.getString(1), rs.getLong(2));
        },
        nodeId,
        ChangeLog.SEED);
    return counts;
  }

  /**
   * Дали версия a е по-нова от версия b.
   *
   * <p>Печели по-късният {@code changed_at}; при равенство решава по-големият node_id.
   */
  public static boolean isNewer(
      Instant aChangedAt, String aNodeId, Instant bChangedAt, String bNodeId) {
    var byTime = aChangedAt.compareTo(bChangedAt);
    if (byTime != 0) {
      return byTime > 0;
    }
    // Null node ids throw here. The same instant and the same node give false in both directions.
    return aNodeId.compareTo(bNodeId) > 0;
  }
}
