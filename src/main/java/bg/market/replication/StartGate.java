package bg.market.replication;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Writes wait until the catch-up at start is done.
 *
 * <p>Open until {@link #begin()} closes it; {@link #caughtUp()} opens it again. While it is closed,
 * {@link bg.market.replication.web.StartGateFilter} answers writes with 503 and counts them.
 * With {@code replication.enabled=false} it never closes.
 */
@Component
public class StartGate {

    private static final Logger log = LoggerFactory.getLogger(StartGate.class);

    public enum State { OPEN, CLOSED }

    private final boolean enabled;
    private State state = State.OPEN;
    private String problem;
    private int failures;
    private long refusedWrites;

    public StartGate(@Value("${replication.enabled:true}") boolean enabled) {
        this.enabled = enabled;
    }

    /** Closes the gate for the catch-up at start. */
    public synchronized void begin() {
        if (enabled) {
            state = State.CLOSED;
        }
    }

    /** Everything is caught up: opens the gate and clears the problem. */
    public synchronized void caughtUp() {
        if (state == State.CLOSED && refusedWrites > 0) {
            log.info("Start gate open - {} writes were refused while it was closed", refusedWrites);
        }
        state = State.OPEN;
        problem = null;
        failures = 0;
        refusedWrites = 0;
        notifyAll();
    }

    /** Keeps the types that still fail as the problem. */
    public synchronized void stillFailing(String failedTypes) {
        problem = "Новите колони на " + failedTypes + " още не са наваксани";
    }

    /** Keeps the failure; answers whether the catch-up should be tried again (while the gate is closed). */
    public synchronized boolean catchUpFailed(String failure) {
        problem = "Наваксването при старт не успя: " + failure;
        failures++;
        return state == State.CLOSED;
    }

    /** The wait before the next try: {@code base}, doubled per further consecutive failure, at most a minute. */
    public synchronized long retryAfterMillis(long base) {
        return Math.min(60_000L, base << Math.min(Math.max(failures - 1, 0), 4));
    }

    /** Waits until the gate is open or the time is up; answers whether it is open. */
    public synchronized boolean awaitOpen(Duration timeout) {
        long until = System.nanoTime() + timeout.toNanos();
        while (state == State.CLOSED) {
            long left = until - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            try {
                wait(Math.max(1, left / 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public synchronized State state() {
        return state;
    }

    public synchronized String problem() {
        return problem;
    }

    /** Counts a write refused while the gate is closed. */
    public synchronized void writeRefused() {
        refusedWrites++;
    }

    /** How many writes were refused while the gate is closed, as text; null when none. */
    public synchronized String earlyWrites() {
        return refusedWrites == 0 ? null
                : "Отказани записи, докато се наваксват новите колони: " + refusedWrites;
    }

    /** The gate for the health indicator. */
    public synchronized Map<String, Object> details() {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("startGate", state.name().toLowerCase(Locale.ROOT));
        details.put("problem", problem);
        details.put("refusedWrites", refusedWrites);
        return details;
    }
}
