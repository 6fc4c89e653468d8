package bg.market.replication;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The tills this one replicates with, from {@code <home>/peers.properties}.
 */
@Component
public class PeerDirectory {

    static final String FILE = "peers.properties";

    /** Address value of a till reachable only through the relay. */
    public static final String RELAY = "relay";

    /** Node ids that may be put into a relay path. */
    private static final Pattern ROUTABLE_ID =
            Pattern.compile("[A-Za-z0-9._-]{1,64}");

    private final Path file;
    private final NodeIdentity nodeIdentity;
    private final String localGateway;
    private final RevokedNodeCheck revokedNodes;

    /**
     * One peer, as carried in {@code <home>/peers.properties}.
     *
     * @param address where this till is reached; {@value #RELAY} means only through the relay.
     * @param serviceUrls an explicit URL per service name, used instead of the address.
     */
    public record Peer(String nodeId, String address, Map<String, String> serviceUrls) {

        /** The direct URL for {@code service}, or empty when this peer has none. */
        public Optional<String> directUrlFor(String service) {
            // An explicit service URL wins even when the address is "relay", so such a peer still
            // gets a direct route.
            String specific = serviceUrls.get(service);
            if (specific != null && !specific.isBlank()) {
                return Optional.of(trimSlash(specific));
            }
            if (!hasDirectAddress()) {
                return Optional.empty();
            }
            return Optional.of(trimSlash(address) + "/api/replication/" + service);
        }

        /** Whether the peer has an address of its own, not just the relay. */
        public boolean hasDirectAddress() {
            // "relay" is matched after trimming and case-sensitively. Any other non-blank text
            // counts as a direct address.
            return address != null && !address.isBlank() && !RELAY.equals(address.trim());
        }

        private static String trimSlash(String url) {
            String base = url.trim();
            // Removes only one trailing slash, so "x//" becomes "x/".
            return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        }
    }

    /** One way to reach a peer's service; {@code relay} when it goes through the local gateway's relay. */
    public record Route(String url, boolean relay) {}

    public PeerDirectory(
            ReplicationHome home,
            NodeIdentity nodeIdentity,
            @Value(
                            "${replication.local-gateway:http://127.0.0.1:8080}")
                    String localGateway,
            RevokedNodeCheck revokedNodes) {
        this.file = home.file(FILE);
        this.nodeIdentity = nodeIdentity;
        this.revokedNodes = revokedNodes;
        String base = localGateway.trim();
        // The same single-slash trim as Peer, so the relay URL joins without a double slash.
        this.localGateway = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public List<Peer> all() {
        Map<String, String> addresses = new LinkedHashMap<>();
        Map<String, Map<String, String>> serviceUrls = new HashMap<>();
        Properties p = ReplicationHome.load(file);
        // stringPropertyNames gives no defined order, so the peer order does not follow the file.
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith("peer.")) {
                continue;
            }
            String tail = key.substring("peer.".length());
            String raw = p.getProperty(key).trim();
            // Checked before the URL form, so a key like peer.a.url.address is read as the address
            // of node "a.url".
            if (tail.endsWith(".address")) {
                addresses.put(tail.substring(0, tail.length() - ".address".length()), raw);
                continue;
            }
            // peer.<nodeId>.url.<SERVICE>
            int urlAt = tail.indexOf(".url.");
            // Must be > 0 so the node id is not empty. The split is at the first ".url.".
            if (urlAt > 0) {
                String nodeId = tail.substring(0, urlAt);
                String service = tail.substring(urlAt + ".url.".length());
                serviceUrls.computeIfAbsent(nodeId, n -> new HashMap<>()).put(service, raw);
            }
        }
        List<String> nodeIds = new ArrayList<>(addresses.keySet());
        // Peers known only by service URLs are kept too, with a null address.
        serviceUrls.keySet().stream().filter(n -> !addresses.containsKey(n)).forEach(nodeIds::add);
        List<Peer> out = new ArrayList<>();
        for (String nodeId : nodeIds) {
            // Self is matched without trimming.
            if (nodeId.equals(nodeIdentity.nodeId())) {
                continue; // this till itself
            }
            out.add(new Peer(
                    nodeId, addresses.get(nodeId), serviceUrls.getOrDefault(nodeId, Map.of())));
        }
        return out;
    }

    /**
     * The peers to replicate {@code service} with: not removed from the group and with at least one route.
     */
    public List<Peer> forService(String service) {
        // A till removed from the group replicates with no one.
        if (revokedNodes.thisTillRemoved()) {
            return List.of();
        }
        return all().stream()
                .filter(p -> !revokedNodes.isRevoked(p.nodeId()))
                .filter(p -> !routesFor(p, service).isEmpty())
                .toList();
    }

    /** The ways that lead to {@code service} at {@code peer}, in the order they are to be tried: the direct
     * URL first, then the relay when the node id can be put into its path. */
    public List<Route> routesFor(Peer peer, String service) {
        List<Route> routes = new ArrayList<>(2);
        peer.directUrlFor(service).ifPresent(url -> routes.add(new Route(url, false)));
        // The id goes into the relay path as is, so only 1–64 letters, digits, '.', '_' or '-' get
        // a relay route.
        if (ROUTABLE_ID.matcher(peer.nodeId()).matches()) {
            routes.add(new Route(
                    localGateway + "/api/cluster/relay/" + peer.nodeId() + "/api/replication/" + service, true));
        }
        return routes;
    }

    public Optional<Peer> find(String nodeId) {
        // Re-reads the file on every call and returns the first peer with that exact id.
        return all().stream().filter(p -> p.nodeId().equals(nodeId)).findFirst();
    }

    /**
     * Replaces all peer addresses with the given ones; blank entries and this till itself are skipped.
     * The URLs per service stay as they are.
     */
    public synchronized void replaceAll(Map<String, String> peers) {
        Properties p = ReplicationHome.load(file);
        // Only the .address keys are cleared. The peer.<id>.url.<service> keys survive the
        // replacement.
        p.stringPropertyNames().stream().filter(key -> key.startsWith("peer.") && key.endsWith(".address"))
                .forEach(p::remove);
        peers.forEach((nodeId, address) -> {
            if (nodeId == null || nodeId.isBlank() || address == null || address.isBlank()) {
                return;
            }
            if (nodeId.equals(nodeIdentity.nodeId())) {
                return;
            }
            p.setProperty("peer." + nodeId.trim() + ".address", address.trim());
        });
        ReplicationHome.store(file, p, "CTRL36 - other tills this machine replicates with");
    }

    /**
     * Records or updates one peer's address. A known direct address is not replaced by {@value #RELAY}.
     */
    public synchronized void addOrUpdate(String nodeId, String address) {
        if (nodeId == null || nodeId.isBlank() || address == null || address.isBlank()) {
            return;
        }
        if (nodeId.equals(nodeIdentity.nodeId())) {
            return; // this till itself
        }
        Properties p = ReplicationHome.load(file);
        String key = "peer." + nodeId.trim() + ".address";
        String next = address.trim();
        String current = p.getProperty(key);
        // The file is not rewritten when nothing changes.
        if (current != null && next.equals(current.trim())) {
            return;
        }
        // "relay" never overwrites a direct address, but a direct address does replace "relay".
        if (RELAY.equals(next) && current != null && !current.isBlank() && !RELAY.equals(current.trim())) {
            return;
        }
        p.setProperty(key, next);
        ReplicationHome.store(file, p, "CTRL36 - other tills this machine replicates with");
    }
}
