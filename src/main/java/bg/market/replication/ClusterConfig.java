package bg.market.replication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Членството на възела в клъстера, пазено във файл на диска.
 *
 * <p>Файлът съдържа секрета за подписване. Прочетеното се кешира до следваща промяна на времето на
 * последна модификация на файла.
 */
@Component
public class ClusterConfig {

  public static final String FOUNDER = "founder";
  public static final String JOINED = "joined";

  static final String FILE = "cluster.properties";

  private final Path file;
  private final NodeIdentity nodeIdentity;

  public ClusterConfig(ReplicationHome home, NodeIdentity node) {
    this.file = home.file(FILE);
    this.nodeIdentity = node;
  }

  /** Роля на възел, премахнат от групата. */
  public static final String REMOVED = "removed";

  /**
   * Because this is a record with an array component, equals and hashCode compare the secret by
   * reference, not content.
   */
  public record Cluster(String clusterId, byte[] secret, String role, String generation) {

    public boolean joined() {
      return JOINED.equals(role);
    }

    public boolean removed() {
      return REMOVED.equals(role);
    }
  }

  private final SecureRandom random = new SecureRandom();
  private Cluster cached;
  private long cachedStamp = Long.MIN_VALUE;

  /** Текущото членство; ако файлът липсва, възелът го създава като основател. */
  public synchronized Cluster current() {
    var modified = lastModified();
    // Own writes set cached to null, so they are reread whatever the file time.
    if (cached != null && modified == cachedStamp) {
      return cached;
    }
    /* Друг процес може да пише файла едновременно - опитва се многократно. */
    for (int attempt = 0; attempt < 60; attempt++) {
      var properties = ReplicationHome.load(file);
      if (complete(properties)) {
        cached = parse(properties);
        cachedStamp = lastModified();
        return cached;
      }
      // The file is created only when absent, so an incomplete file from another process is waited
      // on, not overwritten.
      if (!Files.exists(file)) {
        ReplicationHome.createIfAbsent(
            file,
            founderProperties(),
            "CTRL36 - cluster membership. Contains the signing secret: keep private.");
      }
      ReplicationHome.pause(50);
    }
    throw new IllegalStateException(
        "Файлът на клъстера " + file + " остава непълен - провери го.");
  }

  /** Записва членство в дадения клъстер с дадения секрет. */
  public synchronized Cluster adoptJoined(String clusterId, byte[] secret) {
    var properties = new Properties();
    properties.setProperty("clusterId", clusterId);
    properties.setProperty("secret", Base64.getEncoder().encodeToString(secret));
    properties.setProperty("role", JOINED);
    // Each join gets a new generation, unlike a founder, whose generation depends only on the node
    // id.
    properties.setProperty("generation", JOINED + "-" + UUID.randomUUID());
    properties.setProperty("joinedAt", Instant.now().toString());
    ReplicationHome.store(
        file,
        properties,
        "CTRL36 - cluster membership. Contains the signing secret: keep private.");
    cached = null;
    return current();
  }

  /** Данни за премахването на възела от групата. */
  public record Removal(String notice, String removedBy, Instant removedAt, boolean logged) {}

  /** Напуска групата и запомня момента на отнемане, ако е валиден. */
  public synchronized Cluster leave(String notice, String removedBy, String revokedAt) {
    var departed = leave(notice, removedBy);
    // The revocation moment is stored only once the node is removed and the text parses.
    if (departed.removed() && parse(revokedAt) != null) {
      var properties = ReplicationHome.load(file);
      properties.setProperty("removedRevokedAt", revokedAt.trim());
      ReplicationHome.store(
          file,
          properties,
          "CTRL36 - cluster membership. Contains the signing secret: keep private.");
      cached = null;
    }
    return current();
  }

  /** Запомня най-късното отнемане, от което възелът се е върнал. */
  public synchronized void returnedFrom(String revokedAt) {
    var departure = parse(revokedAt);
    if (departure == null) {
      return;
    }
    var properties = ReplicationHome.load(file);
    var previous = parse(properties.getProperty("returnedFromRevokedAt"));
    // Only a later moment replaces the stored one; an equal or earlier one is ignored.
    if (previous != null && !departure.isAfter(previous)) {
      return;
    }
    properties.setProperty("returnedFromRevokedAt", revokedAt.trim());
    ReplicationHome.store(
        file,
        properties,
        "CTRL36 - cluster membership. Contains the signing secret: keep private.");
    cached = null;
  }

  /** Дали възелът вече се е върнал след даденото отнемане. */
  public synchronized boolean cameBackFrom(String revokedAt) {
    var departure = parse(revokedAt);
    var returned = parse(ReplicationHome.load(file).getProperty("returnedFromRevokedAt"));
    // A return at 10:00:00 covers a revocation at 10:00:01 but not one at 10:00:01.001.
    return departure != null
        && returned != null
        /* Допуска се разлика до една секунда. */
        && !departure.isAfter(returned.plusSeconds(1));
  }

  /** Момент от текст или {@code null}, ако текстът липсва или не е четим. */
  private static Instant parse(String instant) {
    if (instant == null || instant.isBlank()) {
      return null;
    }
    try {
      return Instant.parse(instant.trim());
    } catch (DateTimeParseException notAMoment) {
      return null;
    }
  }

  /** Отбелязва възела като премахнат от групата, ако още не е. */
  public synchronized Cluster leave(String notice, String removedBy) {
    var properties = ReplicationHome.load(file);
    // When the node is already removed, nothing is rewritten, so the first removal keeps its time,
    // notice and author.
    if (!complete(properties) || REMOVED.equals(properties.getProperty("role", "").trim())) {
      return current();
    }
    properties.setProperty("previousRole", properties.getProperty("role", JOINED).trim());
    properties.setProperty("role", REMOVED);
    properties.setProperty("removedAt", Instant.now().toString());
    properties.setProperty("removedNotice", notice == null ? "" : notice);
    properties.setProperty("removedBy", removedBy == null ? "" : removedBy);
    ReplicationHome.store(
        file,
        properties,
        "CTRL36 - cluster membership. Contains the signing secret: keep private.");
    cached = null;
    return current();
  }

  /** Връща премахнат възел в групата с предишната му роля и, ако е подаден, нов секрет. */
  public synchronized Cluster returnToGroup(byte[] secret) {
    var properties = ReplicationHome.load(file);
    if (!complete(properties) || !REMOVED.equals(properties.getProperty("role", "").trim())) {
      return current();
    }
    var previous = properties.getProperty("previousRole", "").trim();
    // Any previous role other than founder returns as joined.
    properties.setProperty("role", FOUNDER.equals(previous) ? FOUNDER : JOINED);
    if (secret != null && secret.length > 0) {
      properties.setProperty("secret", Base64.getEncoder().encodeToString(secret));
    }
    var revokedAt = properties.getProperty("removedRevokedAt", "").trim();
    var known = parse(properties.getProperty("returnedFromRevokedAt"));
    // returnedFromRevokedAt only moves forward, as in returnedFrom.
    if (parse(revokedAt) != null
        && (known == null || parse(revokedAt).isAfter(known))) {
      properties.setProperty("returnedFromRevokedAt", revokedAt);
    }
    // Removal fields, including removedLogged, are cleared so that a later removal is recorded and
    // logged afresh.
    for (var stale :
        new String[] {
          "previousRole", "removedAt", "removedNotice", "removedBy", "removedLogged",
          "removedRevokedAt"
        }) {
      properties.remove(stale);
    }
    ReplicationHome.store(
        file,
        properties,
        "CTRL36 - cluster membership. Contains the signing secret: keep private.");
    cached = null;
    return current();
  }

  /**
   * Преминава към нов секрет за дадената епоха; старият остава валиден до {@code until}.
   *
   * <p>При същата епоха се запазва секретът с по-голям хеш.
   */
  public synchronized Cluster rotateTo(byte[] secret, int epoch, Instant until) {
    var properties = ReplicationHome.load(file);
    // A missing or empty secret, or a lower epoch, changes nothing.
    if (!complete(properties) || secret == null || secret.length == 0 || epoch < epoch(properties)) {
      return current();
    }
    if (epoch == epoch(properties)) {
      var current = Base64.getDecoder().decode(properties.getProperty("secret").trim());
      // Within one epoch the secret with the larger SHA-256 wins, so nodes receiving competing
      // secrets in any order settle on the same one. Epoch 0 is never replaced this way, and
      // previousSecret is left as is.
      if (epoch != 0 && compareHashes(secret, current) > 0) {
        properties.setProperty("secret", Base64.getEncoder().encodeToString(secret));
        ReplicationHome.store(
            file,
            properties,
            "CTRL36 - cluster membership. Contains the signing secret: keep private.");
        cached = null;
      }
      return current();
    }
    // Only one previous secret is kept; another rotation overwrites it and its deadline.
    properties.setProperty("previousSecret", properties.getProperty("secret").trim());
    properties.setProperty("previousUntil", until.toString());
    properties.setProperty("secret", Base64.getEncoder().encodeToString(secret));
    properties.setProperty("secretEpoch", Integer.toString(epoch));
    ReplicationHome.store(
        file,
        properties,
        "CTRL36 - cluster membership. Contains the signing secret: keep private.");
    cached = null;
    return current();
  }

  /** Сравнява два секрета по SHA-256 хеша им, без знак. */
  public static int compareHashes(byte[] a, byte[] b) {
    // Digest bytes are compared as unsigned values; equal secrets give 0.
    return Arrays.compareUnsigned(sha256(a), sha256(b));
  }

  private static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 липсва в JVM", e);
    }
  }

  /** Приема по-висока епоха на секрета, без да сменя самия секрет. */
  public synchronized void adoptEpoch(int epoch) {
    var properties = ReplicationHome.load(file);
    // The epoch only rises.
    if (!complete(properties) || epoch <= epoch(properties)) {
      return;
    }
    properties.setProperty("secretEpoch", Integer.toString(epoch));
    ReplicationHome.store(
        file,
        properties,
        "CTRL36 - cluster membership. Contains the signing secret: keep private.");
    cached = null;
  }

  /** Текущата епоха на секрета. */
  public synchronized int secretEpoch() {
    return epoch(ReplicationHome.load(file));
  }

  /** Предишният секрет, докато още е валиден към {@code now}. */
  public synchronized Optional<byte[]> previousSecret(Instant now) {
    var properties = ReplicationHome.load(file);
    var secret = properties.getProperty("previousSecret", "").trim();
    if (secret.isEmpty()) {
      return Optional.empty();
    }
    try {
      // The deadline is exclusive: at exactly previousUntil the old secret is no longer returned.
      // A missing or unreadable deadline or secret also gives empty.
      if (!now.isBefore(Instant.parse(properties.getProperty("previousUntil", "").trim()))) {
        return Optional.empty();
      }
      return Optional.of(Base64.getDecoder().decode(secret));
    } catch (RuntimeException unreadable) {
      return Optional.empty();
    }
  }

  private static int epoch(Properties properties) {
    try {
      // A missing or unreadable epoch counts as 0.
      return Integer.parseInt(properties.getProperty("secretEpoch", "0").trim());
    } catch (NumberFormatException unreadable) {
      return 0;
    }
  }

  /** Данните за премахването, ако възелът вече не е в групата. */
  public synchronized Optional<Removal> removal() {
    // current() may create the file as founder if it is absent.
    if (!current().removed()) {
      return Optional.empty();
    }
    var properties = ReplicationHome.load(file);
    Instant at = null;
    try {
      at = Instant.parse(properties.getProperty("removedAt", "").trim());
    } catch (RuntimeException unreadable) {
      /* Нечетим момент - премахването се връща без него. */
    }
    return Optional.of(
        new Removal(
            blankToNull(properties.getProperty("removedNotice")),
            blankToNull(properties.getProperty("removedBy")),
            at,
            Boolean.parseBoolean(properties.getProperty("removedLogged", "false").trim())));
  }

  /** Отбелязва, че премахването вече е записано в журнала. */
  public synchronized void markRemovalLogged() {
    var properties = ReplicationHome.load(file);
    if (!REMOVED.equals(properties.getProperty("role", "").trim())) {
      return;
    }
    properties.setProperty("removedLogged", "true");
    ReplicationHome.store(
        file,
        properties,
        "CTRL36 - cluster membership. Contains the signing secret: keep private.");
    cached = null;
  }

  private static String blankToNull(String value) {
    return value == null || value.isBlank() ? null : value.trim();
  }

  /** Свойства на нов клъстер, основан от този възел, със случаен секрет. */
  private Properties founderProperties() {
    // 32 random bytes, a 256-bit secret.
    var secret = new byte[32];
    random.nextBytes(secret);
    var properties = new Properties();
    properties.setProperty("clusterId", UUID.randomUUID().toString());
    properties.setProperty("secret", Base64.getEncoder().encodeToString(secret));
    properties.setProperty("role", FOUNDER);
    properties.setProperty("generation", FOUNDER + "-" + nodeIdentity.nodeId());
    return properties;
  }

  /** Дали файлът съдържа всички задължителни полета. */
  private static boolean complete(Properties properties) {
    // Checks presence only: a secret that is not valid Base64 passes here and makes parse throw.
    return !properties.getProperty("clusterId", "").isBlank()
        && !properties.getProperty("secret", "").isBlank()
        && !properties.getProperty("role", "").isBlank()
        && !properties.getProperty("generation", "").isBlank();
  }

  private static Cluster parse(Properties properties) {
    return new Cluster(
        properties.getProperty("clusterId").trim(),
        Base64.getDecoder().decode(properties.getProperty("secret").trim()),
        properties.getProperty("role").trim(),
        properties.getProperty("generation").trim());
  }

  /** Време на последна промяна на файла; липсващ или нечетим файл дава различна от началната стойност. */
  private long lastModified() {
    try {
      // A missing or unreadable file gives MIN_VALUE + 1, which never equals the initial stamp.
      return Files.exists(file)
          ? Files.getLastModifiedTime(file).toMillis()
          : Long.MIN_VALUE + 1;
    } catch (IOException e) {
      return Long.MIN_VALUE + 1;
    }
  }
}
