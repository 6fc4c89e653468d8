package bg.market.replication;

import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * The id of this till, kept in {@code <home>/node.properties}.
 *
 * <p>Created once with a random id; every service of the till shares the home and reads the same id.
 */
@Component
public class NodeIdentity {

    static final String FILE = "node.properties";

    private final String nodeId;

    public NodeIdentity(ReplicationHome home) {
        Path file = home.file(FILE);
        Properties fresh = new Properties();
        fresh.setProperty("nodeId", UUID.randomUUID().toString());
        ReplicationHome.createIfAbsent(file, fresh, "CTRL36 - the id of this till");
        // Another service of the till may be writing the file right now: read until it is whole.
        String read = "";
        for (int attempt = 0; attempt < 60 && read.isEmpty(); attempt++) {
            read = ReplicationHome.load(file).getProperty("nodeId", "").trim();
            if (read.isEmpty()) {
                ReplicationHome.pause(50);
            }
        }
        if (read.isEmpty()) {
            throw new IllegalStateException("Файлът " + file + " няма nodeId - провери го.");
        }
        this.nodeId = read;
    }

    public String nodeId() {
        return nodeId;
    }
}
