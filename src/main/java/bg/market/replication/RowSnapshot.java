package bg.market.replication;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceUnitUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.hibernate.collection.spi.PersistentCollection;
import org.springframework.stereotype.Component;

/**
 * The payload of one row: the id, each column's value - a reference as the referenced row's id,
 * binary content as a {@link BinaryMarker} - and each initialised join set as its members' ids.
 */
@Component
public class RowSnapshot {

    /** Keys of a binary marker in the payload; nothing else has exactly these two. */
    static final String LENGTH = "$binaryLength";
    static final String SHA256 = "$binarySha256";

    /** Stands for binary content in a payload: its length and SHA-256; the bytes are fetched apart. */
    public record BinaryMarker(long length, String sha256) {}

    private final PersistenceUnitUtil units;

    public RowSnapshot(EntityManagerFactory entityManagerFactory) {
        this.units = entityManagerFactory.getPersistenceUnitUtil();
    }

    /** The payload of the row from its Hibernate state; an uninitialised join set is left out. */
    public Map<String, Object> of(EntityRegistry.Descriptor descriptor, Object id,
                                  String[] propertyNames, Object[] state) {
        List<String> names = Arrays.asList(propertyNames);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(descriptor.idProperty(), id);
        for (EntityRegistry.Column column : descriptor.columns()) {
            int at = names.indexOf(column.property());
            if (at < 0) {
                continue;
            }
            Object value = state[at];
            if (value != null && column.reference()) {
                // Read from a lazy proxy without loading it.
                value = units.getIdentifier(value);
            } else if (value instanceof byte[] bytes) {
                value = Map.of(LENGTH, (long) bytes.length, SHA256, sha256(bytes));
            }
            row.put(column.property(), value);
        }
        for (EntityRegistry.JoinTable join : descriptor.joins()) {
            int at = names.indexOf(join.property());
            if (at < 0 || state[at] instanceof PersistentCollection<?> set && !set.wasInitialized()) {
                continue;
            }
            List<Object> members = new ArrayList<>();
            if (state[at] instanceof Collection<?> collection) {
                collection.forEach(member -> members.add(units.getIdentifier(member)));
            }
            row.put(join.property(), members);
        }
        return row;
    }

    /** The marker as it comes back from JSON; empty for every other value. */
    public static Optional<BinaryMarker> parseMarker(Object value) {
        if (value instanceof Map<?, ?> map && map.size() == 2
                && map.get(LENGTH) instanceof Number length && map.get(SHA256) instanceof String sha256) {
            return Optional.of(new BinaryMarker(length.longValue(), sha256));
        }
        return Optional.empty();
    }

    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 липсва в JVM", e);
        }
    }

    public static String sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }
}
