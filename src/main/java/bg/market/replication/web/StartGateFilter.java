/*
 * Refuses every non-read request with 503 and a plain-text UTF-8 message while the StartGate is
 * CLOSED, counting each refusal on the gate. Any other request, and every request while the gate
 * is open, goes down the chain unchanged.
 */
package bg.market.replication.web;

import bg.market.replication.StartGate;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.springframework.web.filter.OncePerRequestFilter;

/** While the {@link StartGate} is closed, a request that writes gets 503; reads pass. */
public class StartGateFilter extends OncePerRequestFilter {

    /**
     * Any method outside this set, including PUT, PATCH, DELETE or a custom one, counts as a
     * write.
     */
    private static final Set<String> READS = Set.of("GET", "HEAD", "OPTIONS");

    private final StartGate gate;

    public StartGateFilter(StartGate gate) {
        this.gate = gate;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // A refused request never reaches the chain, so no later filter or controller sees it; it
        // is counted before the response is written.
        if (gate.state() == StartGate.State.CLOSED && !READS.contains(request.getMethod())) {
            gate.writeRefused();
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.setContentType("text/plain;charset=UTF-8");
            response.getOutputStream().write(
                    "Касата наваксва данните след старт - опитайте отново след малко."
                            .getBytes(StandardCharsets.UTF_8));
            return;
        }
        chain.doFilter(request, response);
    }
}
