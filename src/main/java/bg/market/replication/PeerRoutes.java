package bg.market.replication;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * How to reach another store.
 *
 * <p>Each route the directory offers for a store is tried in turn until one answers.
 *
 * <p>A dead direct address has to fail before the store falls back, so each store is
 * remembered: when its direct address failed and the relayed route then worked, the
 * relayed route is tried first for {@link #DIRECT_RETRY}. With a single route there is
 * nothing to reorder.
 */
@Component
public class PeerRoutes {

    /** How a store was last reached. */
    public enum Transport { DIRECT, RELAY }

    /**
     * A call to another store, made once per {@link PeerDirectory.Route route}.
     *
     * @param <T> what the call returns
     */
    @FunctionalInterface
    public interface Call<T> {
        /**
         * Receives the URL of one route. Throwing PeerException moves on to the next route, while
         * any other exception leaves call at once, with nothing recorded and later routes untried.
         */
        T apply(String baseUrl) throws PeerClient.PeerException;
    }

    /**
     * How long after a direct failure the relayed route is tried first.
     */
    static final Duration DIRECT_RETRY = Duration.ofMinutes(5);

    private final PeerDirectory directory;
    private final Clock clock;

    /**
     * worked is null when only a direct miss has been seen. directFailedAt is null when there is
     * no pending cooldown.
     */
    private record Memory(Transport worked, Instant directFailedAt) {}

    /**
     * Keyed by node id and held only for the life of the process. compute keeps each per-store
     * update atomic when calls run concurrently.
     */
    private final ConcurrentHashMap<String, Memory> memory = new ConcurrentHashMap<>();

    @Autowired
    public PeerRoutes(PeerDirectory directory) {
        this(directory, Clock.systemUTC());
    }

    PeerRoutes(PeerDirectory directory, Clock clock) {
        this.directory = directory;
        this.clock = clock;
    }

    /**
     * Makes the {@code call} to {@code peer} along whichever route answers, recording
     * which worked.
     *
     * @throws PeerClient.PeerException if no route answers
     */
    public <T> T call(PeerDirectory.Peer peer, String service, Call<T> call)
            throws PeerClient.PeerException {

        // The order is fixed once, before any attempt, so a direct miss during this call does not
        // reorder the routes still left in it.
        List<PeerDirectory.Route> routes = ordered(peer.nodeId(),
            directory.routesFor(peer, service));
        // This is checked here because combined needs at least one failure and cannot be reached
        // with none.
        if (routes.isEmpty())
            throw new PeerClient.PeerException("Няма път до касата " + peer.nodeId() + ".");

        List<PeerDirectory.Route> tried = new ArrayList<>();
        List<PeerClient.PeerException> failures = new ArrayList<>();
        for (PeerDirectory.Route route : routes) {
            try {
                T result = call.apply(route.url());
                // Answering directly clears the cooldown; answering through the relay keeps
                // the time of the last direct miss.
                memory.compute(peer.nodeId(), (id, known) -> route.relay()
                    ? new Memory(Transport.RELAY, known == null ? null : known.directFailedAt())
                    : new Memory(Transport.DIRECT, null));
                return result;
            }
            catch (PeerClient.PeerException failed) {
                // A relay miss leaves the memory as it was, so the cooldown still counts from the
                // last direct miss.
                if (!route.relay()) {
                    // Only a direct miss starts the cooldown.
                    Instant failedAt = clock.instant();
                    memory.compute(peer.nodeId(),
                        (id, known) -> new Memory(known == null ? null : known.worked(), failedAt));
                }
                tried.add(route);
                failures.add(failed);
            }
        }

        // Every route either returned or added one failure, so failures is non-empty and matches
        // tried index for index.
        throw combined(tried, failures);
    }

    /** How {@code nodeId} was last reached, if it ever was in this process. */
    public Optional<Transport> lastWorked(String nodeId) {
        Memory known = memory.get(nodeId);
        return Optional.ofNullable(known == null ? null : known.worked());
    }

    /**
     * The routes as given, unless the relay last worked and the direct address failed
     * within {@link #DIRECT_RETRY}; then relayed routes come first.
     */
    private List<PeerDirectory.Route> ordered(String nodeId, List<PeerDirectory.Route> routes) {
        Memory known = memory.get(nodeId);
        // Example: the direct route failed at 10:00 and the relay then worked. Calls up to just
        // before 10:05 try the relay first. From 10:05, isAfter is false and the given order
        // applies again.
        boolean relayFirst = routes.size() > 1
            && known != null
            && known.worked() == Transport.RELAY
            && known.directFailedAt() != null
            && known.directFailedAt().plus(DIRECT_RETRY).isAfter(clock.instant());

        if (!relayFirst) return routes;

        List<PeerDirectory.Route> reordered = new ArrayList<>(routes);
        // The key is false for relayed routes, so they sort first. List.sort is stable, so each
        // group keeps the directory's order.
        reordered.sort(Comparator.comparing(route -> !route.relay()));
        return reordered;
    }

    /**
     * Merges the failures of all tried routes into one exception. Failures that only say
     * a route was unavailable are left out when any other failure exists; several
     * remaining failures are reported together, labelled by route.
     */
    private static PeerClient.PeerException combined(List<PeerDirectory.Route> routes,
            List<PeerClient.PeerException> failures) {

        // Indices are kept rather than exceptions so that routes.get(i) still names the route of
        // failures.get(i).
        List<Integer> meaningful = new ArrayList<>();
        for (int i = 0; i < failures.size(); i++)
            if (!failures.get(i).routeUnavailable()) meaningful.add(i);

        // Nothing but routes that did not answer: keep the last.
        if (meaningful.isEmpty())
            return failures.get(failures.size() - 1);

        // One meaningful outcome: report it as it was.
        if (meaningful.size() == 1)
            return failures.get(meaningful.get(0));

        // Several: a not-served failure is preferred as the cause, otherwise the last one.
        PeerClient.PeerException cause = failures.get(meaningful.get(meaningful.size() - 1));
        // If several failures are not-served, the last one in route order becomes the cause.
        for (int i : meaningful)
            if (failures.get(i).notServed()) cause = failures.get(i);

        StringBuilder message = new StringBuilder();
        for (int i : meaningful) {
            if (!message.isEmpty()) message.append(" · ");
            message.append(routes.get(i).relay()
                ? "През сървъра за свързване: " : "Директно: ")
                   .append(failures.get(i).getMessage());
        }
        return new PeerClient.PeerException(message.toString(), cause);
    }
}
