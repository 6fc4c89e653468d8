package bg.market.replication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Directory where a store keeps its own replication files.
 *
 * <p>Under the user's home directory unless {@code replication.home} is set.
 *
 * <p>The old name outranks the new: when the directory of the old name exists, it is
 * used, so an existing installation keeps its files.
 */
@Component
public class ReplicationHome {

    /** Directory name used by older installations; preferred when present. */
    public static final String OLD = ".market-pos";

    public static final String NEW = ".ctrl36";

    private final Path root;

    public ReplicationHome(@Value("${replication.home:}") String override) {
        // A blank setting counts as unset. The default root comes from the JVM's user.home
        // property.
        this.root = (override == null || override.isBlank())
            ? defaultRoot(Path.of(System.getProperty("user.home"))) : Path.of(override);
    }

    public static Path defaultRoot(Path userHome) {
        Path previous = userHome.resolve(OLD);
        // This is decided once, when the bean is built. An old-name directory created afterwards
        // is not used until the next start.
        return Files.exists(previous) ? previous : userHome.resolve(NEW);
    }

    public Path file(String name) {
        // The directory is not created here. store and createIfAbsent create it on first write.
        return root.resolve(name);
    }

    /** An absent file is an empty set of properties, not an error. */
    public static Properties load(Path file) {
        Properties properties = new Properties();
        // A file removed between this check and the open fails as UncheckedIOException, not as
        // empty properties.
        if (!Files.exists(file)) return properties;
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
            return properties;
        } catch (IOException e) {
            throw new UncheckedIOException("Не може да се прочете " + file, e);
        }
    }

    /**
     * Written to a temporary file beside the real one and moved into place, so a write
     * that fails partway through does not leave a half-written file behind.
     */
    public static void store(Path file, Properties properties, String comment) {
        try {
            Files.createDirectories(file.getParent());
            // The staged file sits in the same directory so the move stays on one file system,
            // which ATOMIC_MOVE needs. A store where the move cannot be atomic fails instead of
            // writing in place.
            Path staged = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
            try {
                try (OutputStream out = Files.newOutputStream(staged)) {
                    properties.store(out, comment);
                }
                Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // Gone after the move; after a failure it is not left behind.
                Files.deleteIfExists(staged);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Не може да се запише " + file, e);
        }
    }

    /**
     * Creates the file only if it does not exist yet; returns whether it was created.
     */
    public static boolean createIfAbsent(Path file, Properties properties, String comment) {
        try {
            Files.createDirectories(file.getParent());
            // CREATE_NEW makes the check and the create one step, so when two callers race, only
            // one gets true.
            try (OutputStream out = Files.newOutputStream(file,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                properties.store(out, comment);
                return true;
            } catch (FileAlreadyExistsException alreadyThere) {
                return false;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Не може да се създаде " + file, e);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up still see it. The exception
            // stops the caller from carrying on as if the full wait had passed.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Прекъснато изчакване", e);
        }
    }
}
