package bg.market.replication;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

/**
 * What the other tills said of themselves - their public signing and sealing keys and their capabilities -
 * in {@code <home>/peer-identities.properties}.
 */
@Component
public class PeerIdentities {

    public static final String FILE = "peer-identities.properties";

    private final Path file;

    public PeerIdentities(ReplicationHome home) {
        this.file = home.file(FILE);
    }

    /** A till's known keys, capabilities and the highest rekey epoch recorded for it. */
    public record Identity(String signKey, String sealKey, Set<String> caps, int rekeyedEpoch) {}

    public synchronized Optional<Identity> find(String nodeId) {
        if (nodeId == null || nodeId.isBlank()) {
            return Optional.empty();
        }
        Properties p = ReplicationHome.load(file);
        // A till counts as known only when it has a sign key. The seal key may be empty.
        String signKey = p.getProperty(key(nodeId, "sign"), "").trim();
        if (signKey.isEmpty()) {
            return Optional.empty();
        }
        String caps = p.getProperty(key(nodeId, "caps"), "").trim();
        Set<String> capSet = new LinkedHashSet<>();
        if (!caps.isEmpty()) {
            Arrays.stream(caps.split(",")).map(String::trim).filter(c -> !c.isEmpty()).forEach(capSet::add);
        }
        return Optional.of(new Identity(
                signKey,
                p.getProperty(key(nodeId, "seal"), "").trim(),
                Set.copyOf(capSet),
                number(p.getProperty(key(nodeId, "rekeyed"), "0"))));
    }

    /**
     * Records what a till says about itself.
     *
     * @return false if the till is already known with different keys - nothing is recorded then
     */
    public synchronized boolean record(String nodeId, String signKey, String sealKey, Set<String> caps) {
        if (nodeId == null || nodeId.isBlank() || signKey == null || signKey.isBlank()) {
            return false;
        }
        Properties p = ReplicationHome.load(file);
        String known = p.getProperty(key(nodeId, "sign"), "").trim();
        String knownSeal = p.getProperty(key(nodeId, "seal"), "").trim();
        String nextSeal = sealKey == null ? "" : sealKey.trim();
        // A first record is always taken. After that, both the sign and the seal key must match
        // after trimming, so even filling in a seal key that was empty is refused.
        if (!known.isEmpty() && (!known.equals(signKey.trim()) || !knownSeal.equals(nextSeal))) {
            return false; // different keys for a known till are not taken
        }
        p.setProperty(key(nodeId, "sign"), signKey.trim());
        p.setProperty(key(nodeId, "seal"), nextSeal);
        // capabilities only grow: the declared ones are merged with those already known
        TreeSet<String> merged = new TreeSet<>(caps == null ? Set.of() : caps);
        String knownCaps = p.getProperty(key(nodeId, "caps"), "").trim();
        if (!knownCaps.isEmpty()) {
            Arrays.stream(knownCaps.split(",")).map(String::trim).filter(c -> !c.isEmpty()).forEach(merged::add);
        }
        p.setProperty(key(nodeId, "caps"), String.join(",", merged));
        store(p);
        return true;
    }

    /** Drops everything known about the till. */
    public synchronized void forget(String nodeId) {
        Properties p = ReplicationHome.load(file);
        for (String field : new String[] {"sign", "seal", "caps", "rekeyed"}) {
            p.remove(key(nodeId, field));
        }
        store(p);
    }

    /** Raises the till's recorded rekey epoch to {@code epoch}; a lower or equal one is ignored. */
    public synchronized void markRekeyed(String nodeId, int epoch) {
        Properties p = ReplicationHome.load(file);
        // A stored value that cannot be parsed counts as 0, so any positive epoch replaces it.
        if (epoch <= number(p.getProperty(key(nodeId, "rekeyed"), "0"))) {
            return;
        }
        p.setProperty(key(nodeId, "rekeyed"), Integer.toString(epoch));
        store(p);
    }

    /** Whether the till is known with a rekey epoch of at least {@code epoch}. */
    public synchronized boolean rekeyed(String nodeId, int epoch) {
        // A till without a sign key is unknown, so this is false even when a rekeyed entry exists.
        return find(nodeId).map(identity -> identity.rekeyedEpoch() >= epoch).orElse(false);
    }

    private void store(Properties p) {
        ReplicationHome.store(
                file,
                p,
                "CTRL36 - the other tills' public keys (what they said of themselves, signed)");
    }

    private static String key(String nodeId, String field) {
        // The id is trimmed, so " a" and "a" share the same entries.
        return "peer." + nodeId.trim() + "." + field;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }
}
