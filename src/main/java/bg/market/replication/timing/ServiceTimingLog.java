package bg.market.replication.timing;

import java.net.URI;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDate;

/**
 * Records incoming requests at or above a threshold and outgoing calls as CSV rows.
 *
 * <p>Columns are {@code time,kind,method,target,template,status,ms};
 * {@code kind=in} is an incoming request, any other kind is an outgoing call.
 * For outgoing calls {@code target} is the host of the URL, not the whole URL.
 *
 * <p>Rows go to daily files {@code <service>-<date>.csv} through a {@link TimingCsvWriter}.
 */
public final class ServiceTimingLog implements AutoCloseable {
    /** Expected CSV header written into every new daily file. */
    public static final String HEADER = "time,kind,method,target,template,status,ms";
    /** Bounded queue capacity. */
    static final int QUEUE = 4096;

    private final boolean enabled;
    private final long slowMs;
    private final Clock clock;
    private final TimingCsvWriter writer;

    /**
     * @param enabled    off drops all entries (nothing is written, nothing is queued)
     * @param dir        daily files live here; created on first write
     * @param service    file prefix; characters other than letters, digits, '.', '_' and '-' become underscores
     * @param slowMs     incoming requests faster than this are not recorded
     * @param keepDays   day files older than this are deleted
     * @param maxBytes   cap on all day files of this service together; only days before today are trimmed
     * @param clock      injectable for file names and timestamps
     */
    public ServiceTimingLog(boolean enabled, Path dir, String service,
                            long slowMs, int keepDays, long maxBytes, Clock clock) {
        this.enabled = enabled;
        // A negative threshold becomes 0, so every incoming request is recorded.
        this.slowMs = Math.max(0, slowMs);
        this.clock = clock;
        // Keeps the prefix to a single file name inside dir, with no '/' or glob characters. For
        // example, "shop api" becomes "shop_api". A null or blank result falls back to "service".
        String prefix = service == null ? "" : service.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        this.writer = new TimingCsvWriter(
                dir, prefix.isBlank() ? "service" : prefix,
                ServiceTimingLog.HEADER, keepDays, maxBytes, QUEUE, clock);
    }

    /** The directory the logs are written into; defaults to {@code market-timing} under the temp directory. */
    public static Path folder(String configured) {
        return (configured == null || configured.isBlank())
                ? Path.of(System.getProperty("java.io.tmpdir", "."), "market-timing")
                : Path.of(configured.trim());
    }

    /** Threshold in milliseconds. */
    public long slowMs() { return slowMs; }

    /** Входящата HTTP заявка на самия сайт (in), записва само ако {@code ms >= slowMs} */
    public void request(String method, String path, int status, long ms) {
        // The threshold is inclusive: with slowMs 200, a 200 ms request is recorded. Incoming rows
        // have an empty target.
        if (ms >= slowMs) write("in", method, "", PathTemplate.of(path), status, ms);
    }

    /** An outgoing call; the host becomes the target and the raw path the template. */
    public void call(String kind, String method, String url, int status, long ms) {
        String target = "";
        String raw = url;
        try {
            // Bad syntax and a null url both throw a RuntimeException here.
            URI uri = URI.create(url);
            // A URL without a host, such as a relative path, keeps an empty target and uses the
            // whole string as the path.
            if (uri.getHost() != null) {
                target = uri.getHost();
                // The raw path keeps percent-escapes and leaves out the query and fragment, so
                // query strings never reach the log.
                raw = uri.getRawPath();
            }
        } catch (RuntimeException ignored) {
            // Unparseable URL: empty target, the whole string is used as the path.
        }
        write(kind, method, target, PathTemplate.of(raw), status, ms);
    }

    private void write(String kind, String method, String target, String template, int status, long ms) {
        // A disabled log drops the row here, after call() has already parsed the URL.
        if (!enabled) return;
        try {
            // The row is stamped with the start time, which also picks the day file. At 10_000 ms
            // with ms 250 it gets 9_750, so a call that spans midnight lands in the earlier day's
            // file.
            writer.offer(clock.millis() - ms, clean(kind) + "," + clean(method) + ","
                    + clean(target) + "," + template + "," + status + "," + ms);
        } catch (RuntimeException ignored) {
            // TIMING НИКОГА НЕ ЧУПИ заявка
        }
    }

    public long dropped() { return writer.dropped(); }

    public long written() { return writer.written(); }

    /** The underlying writer. */
    TimingCsvWriter writer() { return writer; }

    /** Synchronously drains the queue. */
    public void flush() { writer.drain(); }

    /** The daily file for a calendar {@code day}. */
    public Path fileOf(LocalDate day) { return writer.fileOf(day); }

    /** Replaces characters that would break a CSV row with '_' and keeps at most 60 characters. */
    private static String clean(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(Math.min(value.length(), 60));
        // Values are cut at 60 characters, counted in UTF-16 units.
        for (int index = 0; index < value.length() && index < 60; index++) {
            char character = value.charAt(index);
            out.append(character == ',' || character == '"'
                    || character == '\n' || character == '\r' ? '_' : character);
        }
        return out.toString();
    }

    @Override
    public void close() {
        // Rows still queued are written on the closing thread.
        writer.close();
    }
}
