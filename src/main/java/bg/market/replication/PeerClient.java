package bg.market.replication;

import bg.market.replication.web.ReplicationSigner;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * HTTP client for the replication endpoints of other tills: their change log, their binaries and their
 * peer-info. Every request is signed with this till's key and every reply must be signed by the till that
 * was asked and bound to the request it answers.
 */
@Component
public class PeerClient {

    /** Where the peer stands, read from its {@code peer-info}. */
    public record NodeInfo(String nodeId, String clusterId, String service, String logId, Instant serverTime) {}

    /** One page of the peer's change log. */
    public record ChangePage(String nodeId, String clusterId, String service, String logId, Instant serverTime,
            List<ChangeRecord> changes, long lastTx, long lastSequence, boolean more) {}

    /** What the exchange could not complete - the cause reduced to a human one-liner.
     *
     * <p>{@link #routeUnavailable()} marks a relay refusal saying the relay is not configured.
     *
     * <p>{@link #notServed()} marks a peer that does not serve the asked path. */
    public static final class PeerException extends Exception {
        private final boolean routeUnavailable;
        private final boolean notServed;

        PeerException(String message, Throwable cause) {
            super(message, cause);
            this.routeUnavailable = false;
            // keeps the not-served flag of a wrapped PeerException
            this.notServed = cause instanceof PeerException p && p.notServed;
        }

        PeerException(String message) {
            this(message, false);
        }

        PeerException(String message, boolean routeUnavailable) {
            this(message, routeUnavailable, false);
        }

        PeerException(String message, boolean routeUnavailable, boolean notServed) {
            super(message);
            this.routeUnavailable = routeUnavailable;
            this.notServed = notServed;
        }

        /** The relay answered that it is not configured - the route cannot work, it is not an outage. */
        public boolean routeUnavailable() {
            return routeUnavailable;
        }

        /** The peer answered 404, or 403 with an empty body - the path is not served there. */
        public boolean notServed() {
            return notServed;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(PeerClient.class);

    /** Header carried by refusals that come from the relay. */
    public static final String RELAY_ERROR_HEADER = "X-Relay-Error";

    /** {@link #RELAY_ERROR_HEADER} value saying the relay is not configured. */
    public static final String RELAY_NOT_CONFIGURED = "not-configured";

    /**
     * Redirects are not followed, so a 3xx comes back here as a non-200 and is refused rather than
     * fetched from another address. The connect timeout is 3 s, and each request has its own 20 s
     * limit in exchange.
     */
    private final HttpClient http =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).followRedirects(HttpClient.Redirect.NEVER).build();
    private final ReplicationSigner signer;
    private final ServiceName serviceName;
    private final RevokedNodeCheck revokedNodes;
    /** Told of peers that answered and of peers that refused our signature; optional. */
    private GroupContact groupContact;
    private final ClusterConfig clusterConfig;

    @Autowired(required = false)
    void setGroupContact(GroupContact groupContact) {
        this.groupContact = groupContact;
    }

    /** Rations the warning about unsigned removal refusals. */
    private final EveryTenth unsignedRefusals = new EveryTenth();
    /** Rations the warning about refusals for a removal this till already came back from. */
    private final EveryTenth staleRefusals = new EveryTenth();

    public PeerClient(ReplicationSigner signer, ServiceName serviceName, RevokedNodeCheck revokedNodes,
                      ClusterConfig clusterConfig) {
        this.signer = signer;
        this.serviceName = serviceName;
        this.revokedNodes = revokedNodes;
        this.clusterConfig = clusterConfig;
    }

    /** One page of changes after {@code after}. {@code expectedNodeId} is the till that should be answering
     * at {@code baseUrl}. */
    public ChangePage changes(String expectedNodeId, String baseUrl, ChangeLog.Position after, int limit)
            throws PeerException {
        // The query is signed exactly as built here and sent unchanged. For example, tx 12,
        // sequence 3 and limit 500 give "afterTx=12&afterSequence=3&limit=500".
        String query = "afterTx=" + after.tx() + "&afterSequence=" + after.sequence() + "&limit=" + limit;
        return read(get(expectedNodeId, baseUrl, "/changes", query, "application/json"), ChangePage.class, baseUrl);
    }

    /** Raw bytes of an entity's binary property. */
    public byte[] binary(
            String expectedNodeId, String baseUrl, String entityType, UUID entityId, String property)
            throws PeerException {
        // subPath is both the URL suffix and a signed input, so the peer checks the same path
        // string that was used here.
        return get(
                expectedNodeId,
                baseUrl,
                "/binary/" + entityType + "/" + entityId + "/" + property,
                null,
                "application/octet-stream");
    }

    /** The peer's {@code peer-info} answer, raw, exactly as it arrived. */
    public byte[] peerInfo(String expectedNodeId, String baseUrl) throws PeerException {
        return get(expectedNodeId, baseUrl, "/peer-info", null, "application/json");
    }

    private <T> T read(byte[] body, Class<T> type, String baseUrl) throws PeerException {
        try {
            return ReplicationJson.mapper().readValue(body, type);
        } catch (IOException e) {
            // Keeps the parser's own message so the one-liner shows why the JSON was not
            // understood.
            throw new PeerException("Неразбираем отговор от " + baseUrl + ": " + e.getMessage(), e);
        }
    }

    private byte[] get(String expectedNodeId, String baseUrl, String subPath, String query, String accept)
            throws PeerException {
        return send(expectedNodeId, baseUrl, "GET", subPath, query, accept, null);
    }

    /** POST a JSON body, signed and verified the same way as every other exchange. */
    public byte[] post(String expectedNodeId, String baseUrl, String subPath, byte[] body) throws PeerException {
        return send(expectedNodeId, baseUrl, "POST", subPath, null, "application/json", body);
    }

    /**
     * Signs the request, sends it, and verifies the answer came from the node we asked and is bound to what
     * we sent. A reply that fails either check is refused as a peer error, same as a non-200.
     */
    private byte[] send(
            String expectedNodeId,
            String baseUrl,
            String method,
            String subPath,
            String query,
            String accept,
            byte[] body)
            throws PeerException {
        // No exchange with a till removed from the group.
        if (revokedNodes.isRevoked(expectedNodeId)) {
            throw new PeerException("Касата " + expectedNodeId + " е премахната от групата - с нея не се обменя.");
        }
        // A till that was itself removed exchanges with no one.
        if (revokedNodes.thisTillRemoved()) {
            throw new PeerException("Тази каса е премахната от групата и не обменя данни.");
        }
        // Both removal checks run before any network I/O, so a removed till or peer never gets a
        // request.
        URI uri;
        try {
            // Bad URI syntax becomes a PeerException, so callers handle one exception type for
            // every failure.
            uri = URI.create(baseUrl + subPath + (query == null ? "" : "?" + query));
        } catch (IllegalArgumentException badAddress) {
            throw new PeerException("Невалиден адрес на каса: " + baseUrl, badAddress);
        }

        // A GET is signed over an empty body. The original null body still goes to exchange,
        // because null is what selects GET there.
        byte[] sent = body == null ? new byte[0] : body;
        // Only the service, method, subPath, query and body are signed. baseUrl is not among the
        // signed inputs.
        Map<String, String> signed = signer.requestHeaders(serviceName.value(), method, subPath, query, sent);
        HttpResponse<byte[]> response = exchange(uri, baseUrl, accept, body, signed);
        // A peer that refuses the current key may still know the previous one - ask again signed with it.
        if (response.statusCode() == 401 && badSignature(response)) {
            // At most one retry, and only on a 401 flagged BAD_SIGNATURE. `signed` is replaced so
            // the later checks bind to the signature actually sent last.
            Optional<Map<String, String>> previous = signer.requestHeadersWithPrevious(
                    serviceName.value(), method, subPath, query, sent, expectedNodeId);
            if (previous.isPresent()) {
                signed = previous.get();
                response = exchange(uri, baseUrl, accept, body, signed);
            }
        }
        // Any status other than 200 is a refusal, including redirects, which are never followed.
        if (response.statusCode() != 200) {
            // Refusals from the relay carry this header.
            Optional<String> relayError = response.headers().firstValue(RELAY_ERROR_HEADER);
            // Relay refusals are thrown before the 401 handling, so a relay's 401 never triggers
            // leaving the group or refusedSignature. Relay refusals also never carry notServed.
            if (relayError.isPresent()) {
                throw new PeerException(
                        message(response.body()),
                        RELAY_NOT_CONFIGURED.equals(relayError.get()));
            }
            if (response.statusCode() == 401) {
                // Passes the signature of the last request sent, so a signed removal refusal is
                // checked against that request.
                removedFromTheGroup(expectedNodeId, signed.get(ReplicationSigner.SIGNATURE), response);
                if (groupContact != null && badSignature(response)) {
                    groupContact.refusedSignature(expectedNodeId);
                }
            }
            throw new PeerException(
                    "Касата на " + baseUrl + " отказа (HTTP " + response.statusCode() + "): "
                            + message(response.body()),
                    false,
                    noSuchPath(response));
        }
        // The request signature binds the reply to this request. Missing headers are passed as
        // null. An empty result means accepted, and a present one holds the reason for rejecting.
        String rejected = signer.verifyResponse(
                        response.headers()
                                .firstValue(ReplicationSigner.CLUSTER)
                                .orElse(null),
                        response.headers()
                                .firstValue(ReplicationSigner.NODE)
                                .orElse(null),
                        response.headers()
                                .firstValue(ReplicationSigner.TIME)
                                .orElse(null),
                        response.headers()
                                .firstValue(ReplicationSigner.SIGNATURE)
                                .orElse(null),
                        signed.get(ReplicationSigner.SIGNATURE),
                        response.body(),
                        expectedNodeId)
                .orElse(null);
        if (rejected != null) {
            throw new PeerException("Отговорът от " + baseUrl + " не е приет: " + rejected);
        }
        // Counts as answered only after the reply passed verification, never on a refusal.
        if (groupContact != null) {
            groupContact.answered(expectedNodeId);
        }
        return response.body();
    }

    /** One round trip - shared by the first ask and the re-ask with the previous key. */
    private HttpResponse<byte[]> exchange(URI uri, String baseUrl, String accept, byte[] body,
                                          Map<String, String> signed) throws PeerException {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20))
                .header("Accept", accept);
        if (body == null) {
            request.GET();
        } else {
            request.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        }
        signed.forEach(request::header);
        try {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new PeerException(
                    "Касата на " + baseUrl + " не отговаря: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees that it was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new PeerException("Прекъснато", e);
        }
    }

    /** A 404, or a 403 with an empty body, means the path is not served there. */
    private static boolean noSuchPath(HttpResponse<byte[]> response) {
        // && binds tighter than ||, so this reads as a 404, or a 403 whose body is null or empty.
        // A 403 with a body is an ordinary refusal.
        return response.statusCode() == 404
                || response.statusCode() == 403
                        && (response.body() == null || response.body().length == 0);
    }

    private static boolean badSignature(HttpResponse<byte[]> response) {
        // An absent header or any other value is not a bad signature.
        return "BAD_SIGNATURE".equals(response.headers().firstValue("X-Replication-Refusal").orElse(null));
    }

    /** A {@code NODE_REVOKED} refusal signed by the till that was asked makes this till leave the group,
     * unless it names a removal this till already came back from. Unsigned ones are not believed. */
    private void removedFromTheGroup(String expectedNodeId, String requestSignature, HttpResponse<byte[]> response) {
        JsonNode refusal;
        try {
            // A body that is not JSON cannot be a removal refusal and is ignored silently.
            refusal = ReplicationJson.mapper().readTree(response.body());
        } catch (IOException notJson) {
            return;
        }
        // A missing code reads as "" and never matches.
        if (refusal == null || !RevokedNodeCheck.REFUSAL_CODE.equals(refusal.path("code").asText(""))) {
            return;
        }
        // Without an expected till nothing can verify the refusal, so it is never believed.
        Optional<String> notTrue = expectedNodeId == null
                ? Optional.of("no till expected")
                : signer.verifyResponse(
                        response.headers()
                                .firstValue(ReplicationSigner.CLUSTER)
                                .orElse(null),
                        response.headers()
                                .firstValue(ReplicationSigner.NODE)
                                .orElse(null),
                        response.headers()
                                .firstValue(ReplicationSigner.TIME)
                                .orElse(null),
                        response.headers()
                                .firstValue(ReplicationSigner.SIGNATURE)
                                .orElse(null),
                        requestSignature,
                        response.body(),
                        expectedNodeId);
        if (notTrue.isPresent()) {
            long n = unsignedRefusals.count(expectedNodeId);
            if (n > 0) {
                log.warn("A refusal saying this till was removed from the group came without a valid signature of till {} - not believed ({} times so far)", expectedNodeId, n);
            }
            return;
        }
        String message = refusal.path("message")
                .asText("Тази каса е премахната от групата.");
        String revokedBy = refusal.hasNonNull("revokedBy") ? refusal.get("revokedBy").asText() : null;
        String revokedAt = refusal.hasNonNull("revokedAt") ? refusal.get("revokedAt").asText() : null;
        // A refusal for a removal this till already came back from is old - not taken.
        if (clusterConfig.cameBackFrom(revokedAt)) {
            long n = staleRefusals.count(expectedNodeId);
            if (n > 0) {
                log.warn("Till {} still refuses this one for the removal of {} it came back from - an old refusal, not taken; it is let in once the return reaches it ({} times so far)",
                        expectedNodeId, revokedAt, n);
            }
            return;
        }
        // Leaving happens once. Later signed refusals change nothing once the config says removed.
        if (!clusterConfig.current().removed()) {
            log.warn("This till was removed from the group (signed refusal from till {}, removed by {} at {}) "
                    + "- it leaves the group, keeps its data and sells on its own",
                    expectedNodeId, revokedBy, revokedAt == null ? "?" : revokedAt);
            clusterConfig.leave(message, revokedBy, revokedAt);
        }
    }

    /** The {@code message} field when the body is JSON carrying one, otherwise the body text cut to 300
     * characters. */
    private static String message(byte[] body) {
        // Malformed UTF-8 bytes are replaced, not rejected, so any body yields some text.
        String words = new String(body, StandardCharsets.UTF_8);
        try {
            JsonNode node = ReplicationJson.mapper().readTree(words);
            if (node != null && node.hasNonNull("message")) {
                return node.get("message").asText();
            }
        } catch (IOException notJson) {
            // falls back to the plain text below
        }
        // Only the non-JSON fallback is cut. A JSON message field is returned at full length.
        return words.length() > 300 ? words.substring(0, 300) : words;
    }
}
