package bg.market.replication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Списъкът на касите, премахнати от групата.
 *
 * <p>Държи се във файла {@link #FILE} в home-а; {@link #publish} го записва, а четенето
 * го препрочита, когато файлът се промени. Списъкът важи само за кластера, записан във
 * файла.</p>
 *
 * <p>Формат (properties):</p>
 * <pre>
 * cluster            = &lt;clusterId&gt;
 * revoked.&lt;NODE_ID&gt; = &lt;revokedAt ISO-8601&gt;
 * by.&lt;NODE_ID&gt;      = &lt;кой&gt;
 * </pre>
 */
@Component
public class RevokedNodeCheck {

    private static final Logger log = LoggerFactory.getLogger(RevokedNodeCheck.class);

    /** Име на файла в home-а. */
    static final String FILE = "revoked-nodes.properties";

    /** Кодът на отказа в тялото от {@link #refusalBody}. */
    public static final String REFUSAL_CODE = "NODE_REVOKED";

    /** Една касова точка с отнет достъп. */
    public record Revoked(String nodeId, String revokedAt, String revokedBy) {

    }

    /** Формат за човека: „07.06.2026 14:32" в часовата зона на системата. */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private static final String CLUSTER = "cluster";

    private static final String PREFIX = "revoked.";

    private static final String BY = "by.";

    private final Path file;

    private final ClusterConfig clusterConfig;

    /** Кеш, препрочитан при промяна на mtime или размера на файла. */
    private Map<String, Revoked> cached = Map.of();

    private String cachedCluster;

    private long cachedStamp = Long.MIN_VALUE;

    private long cachedSize = -1;

    public RevokedNodeCheck(ReplicationHome home, ClusterConfig clusterConfig) {
        this.file = home.file(FILE);
        this.clusterConfig = clusterConfig;
    }

    /** Отнет ли е {@code nodeId}. */
    public boolean isRevoked(String nodeId) {
        return find(nodeId).isPresent();
    }

    /** Записът за {@code nodeId}, ако е отнет. */
    public Optional<Revoked> find(String nodeId) {
        // Trims the id to match the trimmed keys stored on read.
        return nodeId == null ? Optional.empty() : Optional.ofNullable(current().get(nodeId.trim()));
    }

    /** Всички отнети. */
    public Set<String> nodeIds() {
        return current().keySet();
    }

    /** Дали този възел е премахнат според конфигурацията на кластера. */
    public boolean thisTillRemoved() {
        return clusterConfig.current().removed();
    }

    /**
     * Rereads the file, if it changed, on every call. The list applies only while the cluster in
     * the file equals the current cluster id; otherwise no node counts as revoked. The method is
     * synchronized because read mutates the cache fields.
     */
    private synchronized Map<String, Revoked> current() {

        this.read();

        return cachedCluster != null && cachedCluster.equals(clusterConfig.current().clusterId()) ? cached : Map.of();
    }

    private void read() {

        final long stamp;

        final long size;

        try {

            // A deleted file clears the cache and resets the stamp, so a recreated file is always
            // read again.
            if (!Files.exists(this.file)) {

                this.cached = Map.of();

                this.cachedCluster = null;

                this.cachedStamp = Long.MIN_VALUE;

                this.cachedSize = -1;

                return;
            }

            stamp = Files.getLastModifiedTime(this.file).toMillis();

            size = Files.size(this.file);

        } catch (IOException unreadable) {
            // If the file cannot be stat'ed, the previous cache stays in use.
            return;
        }

        // Rereads only when mtime or size differs from the last successful read.
        if (stamp == this.cachedStamp && size == this.cachedSize) {
            return;
        }

        try {

            final Properties properties = ReplicationHome.load(this.file);

            final Map<String, Revoked> revoked = new LinkedHashMap<>();

            for (String key : properties.stringPropertyNames()) {

                // Skips the cluster and by.* keys and a bare revoked. key with no node id.
                if (!key.startsWith(PREFIX) || key.length() == PREFIX.length()) {

                    continue;
                }

                final String nodeId = key.substring(PREFIX.length()).trim();

                revoked.put(nodeId, new Revoked(nodeId, blankToNull(properties.getProperty(key)), blankToNull(properties.getProperty(BY + nodeId))));
            }

            // The copy is immutable, so nodeIds can hand out its key set directly.
            this.cached = Map.copyOf(revoked);

            this.cachedCluster = properties.getProperty(CLUSTER, "").trim();

            this.cachedStamp = stamp;

            this.cachedSize = size;

        } catch (UncheckedIOException unreadable) {
            // Кешът и отпечатъкът на файла остават старите, така че следващото четене опитва пак.
            log.warn("The list of removed tills {} cannot be read now - keeping the {} read before: {}", this.file, this.cached.size(), unreadable.getMessage());
        }
    }

    /**
     * Записва целия списък за текущия кластер. Същият списък за същия кластер не пипа
     * файла, а празен списък не създава файл, ако такъв няма.
     */
    public synchronized void publish(Collection<Revoked> revoked) {

        final String cluster = clusterConfig.current().clusterId();

        final Map<String, Revoked> wanted = new LinkedHashMap<>();

        // Blank ids are dropped and ids are trimmed. For duplicate ids the last one wins.
        revoked.stream().filter(row -> row.nodeId() != null && !row.nodeId().isBlank()).forEach(row -> wanted.put(row.nodeId().trim(),
                new Revoked(row.nodeId().trim(), blankToNull(row.revokedAt()), blankToNull(row.revokedBy()))));

        // Refreshes from disk first so the comparison is against the file's current content, not a
        // stale cache.
        this.read();

        // Records compare by value, so an identical list for the same cluster leaves the file and
        // its mtime untouched.
        if (Files.exists(this.file) && cluster.equals(cachedCluster) && wanted.equals(cached)) {

            return;
        }

        // The write is skipped only when no file exists. An empty list over an existing file falls
        // through and writes a file with just the cluster key.
        if (!Files.exists(this.file) && wanted.isEmpty()) {

            return;
        }

        final Properties properties = new Properties();

        properties.setProperty(CLUSTER, cluster);

        wanted.values().forEach(row -> {
            // A missing revokedAt is written as an empty value, which blankToNull reads back as
            // null. by.* is written only when known.
            properties.setProperty(PREFIX + row.nodeId(), row.revokedAt() == null ? "" : row.revokedAt());
            if (row.revokedBy() != null) {
                properties.setProperty(BY + row.nodeId(), row.revokedBy());
            }
        });

        ReplicationHome.store(this.file, properties, "CTRL36 - tills removed from the group (written by sales-service from revoked_nodes)");

        log.info("Removed tills now: {}", wanted.keySet());
    }

    /** Обяснението за човека: кой и кога е премахнал касата и какво става с данните ѝ. */
    public static String notice(Revoked revoked) {

        final StringBuilder text = new StringBuilder("Тази каса е премахната от групата");

        text.append(revoked.revokedBy() == null ? " от друга каса" : " от " + revoked.revokedBy());

        final String when = shown(revoked.revokedAt());

        if (when != null) {

            text.append(" на ").append(when);
        }

        return text.append(". Данните ѝ са на място; за да се върне - присъединете я отново "
                + "(нужно е одобрение от Управител). Продажбите, направени след премахването, остават на тази каса; "
                + "при повторно присъединяване към същата група се пренасят в нея.").toString();
    }

    /** ISO момент → текст за човека в часовата зона на системата; null или невалиден → null. */
    private static String shown(String isoInstant) {
        if (isoInstant == null) {
            return null;
        }
        try {
            // A missing or unparsable instant yields null, and notice then leaves out the date.
            return SHOWN.format(Instant.parse(isoInstant).atZone(ZoneId.systemDefault()));
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /** JSON тялото на отказа към премахната каса. */
    public static byte[] refusalBody(Revoked revoked) {

        final Map<String, String> body = new LinkedHashMap<>();

        body.put("code", REFUSAL_CODE);

        body.put("message", notice(revoked));

        // Absent fields are left out of the JSON rather than sent as null.
        if (revoked.revokedAt() != null) {

            body.put("revokedAt", revoked.revokedAt());
        }

        if (revoked.revokedBy() != null) {

            body.put("revokedBy", revoked.revokedBy());
        }

        try {

            return ReplicationJson.mapper().writeValueAsBytes(body);

        } catch (IOException impossible) {

            // writeValueAsBytes declares a checked IOException. It is rethrown unchecked.
            throw new UncheckedIOException(impossible);
        }
    }

    private static String blankToNull(String value) {

        return value == null || value.isBlank() ? null : value.trim();
    }
}
