package bg.market.replication.timing;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/** Times the rest of the chain for every request and hands the result to the {@link ServiceTimingLog}. */
public class ServiceTimingFilter extends OncePerRequestFilter {

    private final ServiceTimingLog log;

    public ServiceTimingFilter(ServiceTimingLog log) {
        this.log = log;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        long started = System.nanoTime();
        int status = 500; // when the chain throws
        try {
            chain.doFilter(request, response);
            status = response.getStatus();
        } finally {
            log.request(request.getMethod(), request.getRequestURI(), status,
                    (System.nanoTime() - started) / 1_000_000);
        }
    }
}
