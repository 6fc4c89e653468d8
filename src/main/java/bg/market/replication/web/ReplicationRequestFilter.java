/*
 * Guards requests in this order: path check, then signature, then revocation, then the chain.
 * Operator paths are served only to local requests and skip the signature check entirely. Every
 * other request has its whole body read, its signature verified over this service's name, the
 * sub-path and those bytes, and then its node header checked against the revoked nodes. A request
 * that passes all three goes on with a wrapper that replays the body already consumed. Each
 * refusal writes its own JSON body and stops the chain.
 */
package bg.market.replication.web;

import bg.market.replication.ReplicationJson;
import bg.market.replication.RevokedNodeCheck;
import bg.market.replication.ServiceName;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Guards {@code /api/replication/*}.
 *
 * <ul>
 *   <li>{@code /status} and {@code /inbox/…} are the operator's: served only to requests from this
 *       machine.
 *   <li>Every other path needs a request signed by a till of this cluster; otherwise 401 with
 *       {@code X-Replication-Refusal: BAD_SIGNATURE}.
 *   <li>A till removed from the group gets 401 with {@link RevokedNodeCheck#refusalBody}, signed.
 * </ul>
 */
public class ReplicationRequestFilter extends OncePerRequestFilter {

    /**
     * Stripped so that signatures and the operator-path checks work on the part after it; a path
     * without it is used whole.
     */
    private static final String PREFIX = "/api/replication";

    private final ReplicationSigner signer;
    private final ServiceName serviceName;
    private final RevokedNodeCheck revokedNodes;

    public ReplicationRequestFilter(ReplicationSigner signer, ServiceName serviceName,
                                    RevokedNodeCheck revokedNodes) {
        this.signer = signer;
        this.serviceName = serviceName;
        this.revokedNodes = revokedNodes;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // Removes the context path, so "/ctx/api/replication/status" becomes
        // "/api/replication/status" and then "/status".
        String path = request.getRequestURI().substring(request.getContextPath().length());
        String subPath = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
        // These requests pass with their original request object, since their body was never read.
        if (subPath.equals("/status") || subPath.startsWith("/inbox/")) {
            if (!LocalRequests.isLocal(request)) {
                refuse(response, HttpServletResponse.SC_FORBIDDEN, null,
                        message("FORBIDDEN", "Само от тази машина."), Map.of());
                return;
            }
            chain.doFilter(request, response);
            return;
        }
        // The body must be read before the chain so the signature can cover it. This consumes the
        // stream, which is why the chain later gets ReadAgain instead of the original request.
        byte[] body = request.getInputStream().readAllBytes();
        // Binding the service name and sub-path means a request signed for another service or path
        // fails here.
        if (!signer.verifyRequest(request, serviceName.value(), subPath, body)) {
            refuse(response, HttpServletResponse.SC_UNAUTHORIZED, "BAD_SIGNATURE",
                    message("BAD_SIGNATURE", "Заявката не е подписана от каса от тази група."), Map.of());
            return;
        }
        // Reached only after the signature verified, so revocation is checked only for otherwise
        // valid requests.
        Optional<RevokedNodeCheck.Revoked> revoked = revokedNodes.find(request.getHeader(ReplicationSigner.NODE));
        if (revoked.isPresent()) {
            byte[] refusal = RevokedNodeCheck.refusalBody(revoked.get());
            // Unlike the other refusals, the body comes from RevokedNodeCheck and carries headers
            // from the signer computed over that body.
            refuse(response, HttpServletResponse.SC_UNAUTHORIZED, RevokedNodeCheck.REFUSAL_CODE, refusal,
                    signer.responseHeaders(request, refusal));
            return;
        }
        chain.doFilter(new ReadAgain(request, body), response);
    }

    private static byte[] message(String code, String message) throws IOException {
        return ReplicationJson.mapper().writeValueAsBytes(Map.of("code", code, "message", message));
    }

    /**
     * A null code sets no refusal header. The content length is taken from the body, and writing
     * the body answers the request without calling the chain.
     */
    private static void refuse(HttpServletResponse response, int status, String code, byte[] body,
                               Map<String, String> headers) throws IOException {
        response.setStatus(status);
        if (code != null) {
            response.setHeader("X-Replication-Refusal", code);
        }
        headers.forEach(response::setHeader);
        response.setContentType("application/json");
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    /** The request with its body, already read for the signature, to be read again. */
    private static final class ReadAgain extends HttpServletRequestWrapper {

        /**
         * Kept whole, so each getInputStream call starts a fresh stream at the first byte and the
         * body can be read again.
         */
        private final byte[] body;

        ReadAgain(HttpServletRequest request, byte[] body) {
            super(request);
            this.body = body;
        }

        @Override
        public ServletInputStream getInputStream() {
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public boolean isFinished() {
                    // True once every byte has been read; an empty body is finished at once.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener listener) {
                    // Only blocking reads are offered; a caller that registers a ReadListener gets
                    // this exception.
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
}
