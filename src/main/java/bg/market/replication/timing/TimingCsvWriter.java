package bg.market.replication.timing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * CSV writer with daily files, a retention in days and a byte cap on all files of its prefix.
 *
 * <ul>
 *   <li>{@link #offer} never blocks: a full queue, a closed writer or a batch that cannot fit the cap drops rows and bumps a counter;
 *   <li>a single daemon thread drains the queue in batches and appends them to the file of each row's day.
 * </ul>
 */
public final class TimingCsvWriter implements AutoCloseable {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * Timestamps have millisecond precision and no offset; they are rendered in the clock's zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private record Row(long at, String columns) {}

    private final Path dir;
    private final String prefix;
    private final String header;
    private final int keepDays;
    private final long maxBytes;
    private final Clock clock;
    private final BlockingQueue<Row> queue;
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong written = new AtomicLong();
    /**
     * Rows offered but not yet written or dropped; drain() waits for this to reach zero.
     */
    private final AtomicLong pending = new AtomicLong();
    /**
     * Serialises file appends between the writer thread and drain() callers, and guards cleanedFor
     * and prefixBytes.
     */
    private final Object writing = new Object();
    private volatile Thread thread;
    private volatile boolean closed;
    /**
     * The day the last full cleanup ran. prefixBytes is recomputed from disk once per day and kept
     * as a running total in between.
     */
    private LocalDate cleanedFor;
    /** Bytes held by all day files of this prefix. */
    private long prefixBytes;

    /**
     * @param dir        daily files live here; created on first write
     * @param prefix     file name prefix, {@code <prefix>-<date>.csv}
     * @param header     line written at the top of every new file
     * @param keepDays   day files older than this are deleted
     * @param maxBytes   cap on all day files of this prefix together; only days
     *                   before today are trimmed, today's file stays whole
     * @param queueSize  bounded queue capacity
     * @param clock      injectable for file names and timestamps
     */
    public TimingCsvWriter(Path dir, String prefix, String header,
                           int keepDays, long maxBytes, int queueSize, Clock clock) {
        this.dir = dir;
        this.prefix = prefix;
        this.header = header;
        // keepDays 1 keeps only today. The queue holds at least 1 because ArrayBlockingQueue
        // rejects a capacity of 0.
        this.keepDays = Math.max(1, keepDays);
        this.maxBytes = Math.max(1, maxBytes);
        this.clock = clock;
        this.queue = new ArrayBlockingQueue<>(Math.max(1, queueSize));
    }

    /** @return {@code false} when the row was dropped */
    public boolean offer(long atMillis, String columns) {
        try {
            // Counted before queueing so drain() waits for rows still being written
            pending.incrementAndGet();
            Row row = new Row(atMillis, columns);
            // Closed meanwhile: taken back unless close's final drain already took it
            if (closed || !queue.offer(row) || closed && queue.remove(row)) {
                pending.decrementAndGet();
                dropped.incrementAndGet();
                return false;
            }
            // The writer thread starts lazily, on the first accepted row.
            startIfNeeded();
            return true;
        } catch (RuntimeException | Error ignored) {
            dropped.incrementAndGet();
            return false;
        }
    }

    public long dropped() { return dropped.get(); }

    public long written() { return written.get(); }

    public Path dir() { return dir; }

    /** The daily file for a calendar {@code day}. */
    Path fileOf(LocalDate day) {
        return dir.resolve(prefix + "-" + DAY.format(day) + ".csv");
    }

    private void startIfNeeded() {
        if (thread != null) return;
        synchronized (this) {
            // Re-checked under the lock so only one thread is ever started, and none after close.
            if (thread != null || closed) return;
            Thread writer = new Thread(this::run, "timing-writer-" + prefix);
            // A daemon thread, so a writer that is never closed does not keep the JVM alive.
            writer.setDaemon(true);
            writer.setPriority(Thread.MIN_PRIORITY);
            thread = writer;
            writer.start();
        }
    }

    private void run() {
        while (!closed) {
            try {
                // The one-second timeout makes the loop see closed at least once a second, which
                // fits inside close()'s two-second join.
                Row first = queue.poll(1, TimeUnit.SECONDS);
                if (first == null) continue;
                List<Row> batch = new ArrayList<>();
                batch.add(first);
                // Everything queued at this moment joins the batch, without waiting.
                queue.drainTo(batch);
                write(batch);
            } catch (InterruptedException stopping) {
                break;
            } catch (RuntimeException | Error survive) {
                // Не позволяваме да убием писателя;
            }
        }
    }

    /** Writes whatever is queued right now. */
    void drain() {
        List<Row> batch = new ArrayList<>();
        // Runs on the caller's thread, alongside the writer thread; the writing lock orders their
        // appends.
        queue.drainTo(batch);
        if (!batch.isEmpty()) write(batch);
        // Wait up to 5 s for batches the writer thread has already taken
        long until = System.nanoTime() + 5_000_000_000L;
        // This busy-waits. Rows offered by other threads in the meantime also count, so under
        // steady load it can run the full five seconds.
        while (pending.get() > 0 && System.nanoTime() < until) {
            Thread.onSpinWait();
            Thread.yield();
        }
    }

    private void write(List<Row> batch) {
        try {
            // Consecutive rows of the same day go to that day's file in one append
            synchronized (writing) {
                int i = 0;
                while (i < batch.size()) {
                    // Rows are grouped into consecutive runs, not sorted: days A, A, B, A give
                    // three appends.
                    LocalDate day = dayOf(batch.get(i).at());
                    int end = i;
                    while (end < batch.size() && dayOf(batch.get(end).at()).equals(day)) end++;
                    writeDay(day, batch.subList(i, end));
                    i = end;
                }
            }
        } finally {
            // Decremented in finally so pending still drops when writeDay throws, and drain() does
            // not wait out its timeout.
            pending.addAndGet(-batch.size());
        }
    }

    private void writeDay(LocalDate day, List<Row> rows) {
        try {
            Files.createDirectories(dir);
            LocalDate today = LocalDate.now(clock);
            // Cleanup runs on the first write of each calendar day, not on a timer; with no
            // writes, old files stay.
            if (!today.equals(cleanedFor)) {
                cleanedFor = today;
                prefixBytes = clean(today, maxBytes);
            }
            Path file = fileOf(day);
            // The header goes in only when the file is missing or empty; a size that cannot be
            // read counts as empty.
            byte[] bytes = render(rows, sizeOf(file) == 0);
            // A batch larger than the whole cap can never fit
            if (bytes.length > maxBytes) {
                dropped.addAndGet(rows.size());
                return;
            }
            if (prefixBytes + bytes.length > maxBytes) {
                // Trim older days to make room for this batch
                prefixBytes = clean(today, maxBytes - bytes.length);
                // Re-rendered because the trim may have deleted this very file when it belongs to
                // an earlier day, and it then needs the header again.
                bytes = render(rows, sizeOf(file) == 0);
                // Still too big when today's and later files alone exceed the budget, or when the
                // directory could not be listed.
                if (prefixBytes + bytes.length > maxBytes) {
                    dropped.addAndGet(rows.size());
                    return;
                }
            }
            Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Running total of all prefix files, not the size of this file
            prefixBytes += bytes.length;
            written.addAndGet(rows.size());
        } catch (IOException | RuntimeException ignored) {
            // A failed append leaves prefixBytes unchanged and counts the rows as dropped.
            dropped.addAndGet(rows.size());
        }
    }

    private byte[] render(List<Row> rows, boolean fresh) {
        StringBuilder out = new StringBuilder();
        if (fresh) {
            out.append(header).append('\n');
        }
        for (Row row : rows) {
            out.append(TIME.format(LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(row.at()), clock.getZone())))
                    .append(',').append(row.columns()).append('\n');
        }
        // The cap is measured in UTF-8 bytes, header included.
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Removes day files older than {@code keepDays} and, while the prefix files still exceed {@code maxBytes},
     * deletes whole days before today, oldest first. Returns the bytes left.
     */
    long clean(LocalDate today) {
        return clean(today, maxBytes);
    }

    private long clean(LocalDate today, long bytesBudget) {
        // Sorted by date, so trimming deletes the oldest days first.
        TreeMap<LocalDate, Path> files = new TreeMap<>();
        try (DirectoryStream<Path> stream =
                Files.newDirectoryStream(dir, prefix + "-*.csv")) {
            for (Path file : stream) {
                LocalDate day = dayOfName(file.getFileName().toString());
                if (day != null) files.put(day, file);
            }
        } catch (IOException | RuntimeException ignored) {
            // Unknown size: large enough to refuse writes, small enough not to overflow when added to
            return Long.MAX_VALUE / 2;
        }
        // keepDays 7 keeps today and the six days before it. Files dated after today are kept and
        // counted.
        LocalDate oldestKept = today.minusDays(keepDays - 1L);
        long total = 0;
        List<Path> kept = new ArrayList<>();
        for (var entry : files.entrySet()) {
            if (entry.getKey().isBefore(oldestKept)) {
                deleteQuietly(entry.getValue());
            } else {
                kept.add(entry.getValue());
                total += sizeOf(entry.getValue());
            }
        }
        for (Path file : kept) {
            if (total <= bytesBudget) break;
            LocalDate day = dayOfName(file.getFileName().toString());
            // Files are in date order, so the first one not before today ends the loop; today's
            // and later files are never trimmed.
            if (day == null || !day.isBefore(today)) break;
            long size = sizeOf(file);
            // A failed delete leaves total unchanged, and the loop moves on to the next day.
            if (deleteQuietly(file)) total -= size;
        }
        return total;
    }

    private LocalDate dayOfName(String name) {
        String start = prefix + "-";
        if (!name.startsWith(start) || !name.endsWith(".csv")) return null;
        String day = name.substring(start.length(), name.length() - ".csv".length());
        try {
            return LocalDate.parse(day, DAY);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    private LocalDate dayOf(long atMillis) {
        // Uses the same zone as the file names, so a row's day matches its file.
        return LocalDate.ofInstant(Instant.ofEpochMilli(atMillis), clock.getZone());
    }

    private static long sizeOf(Path file) {
        try {
            return Files.size(file);
        } catch (IOException ignored) {
            return 0L;
        }
    }

    private static boolean deleteQuietly(Path file) {
        try {
            return Files.deleteIfExists(file);
        } catch (IOException ignored) {
            return false;
        }
    }

    @Override
    public void close() {
        // Set first, so offer() rejects new rows and run() stops after its current batch.
        closed = true;
        Thread writer = thread;
        if (writer != null) {
            try {
                writer.join(2_000);
            } catch (InterruptedException stopping) {
                // Restores the interrupt flag; the final drain still runs.
                Thread.currentThread().interrupt();
            }
        }
        drain();
    }
}
