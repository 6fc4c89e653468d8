package bg.market.replication;

/**
 * Marker entry point for replication seed work.
 *
 * <p>Some operations populate the database wholesale and want every row they write recorded
 * as older than any real edit, so the bulk load cannot displace local edits.
 * {@link #runAsSeed(Runnable)} flags the current thread; the change-event listener reads the
 * flag and, when set, stamps captured rows with {@link java.time.Instant#EPOCH} (the oldest
 * possible time, so they lose every conflict) and the {@code replication:seed} principal.
 * Anything outside a {@code runAsSeed} block is unaffected.</p>
 */
public final class ReplicationContext {

    /**
     * Starts as false, so get() never returns null and isSeed's unboxing cannot fail. The flag is
     * per thread, so work handed to another thread is not flagged.
     */
    private static final ThreadLocal<Boolean> SEED = ThreadLocal.withInitial(() -> false);

    private ReplicationContext() {
    }

    /**
     * Runs {@code work} flagged as a seed load. Restores the prior flag on the way out, so it is
     * safe to nest and cannot leak into later, unrelated work on the same thread.
     */
    public static void runAsSeed(Runnable work) {
        // The prior value is kept rather than cleared, so an inner block ending does not unflag an
        // outer seed block.
        boolean previous = SEED.get();
        SEED.set(true);
        try {
            work.run();
        } finally {
            SEED.set(previous);
        }
    }

    /** Whether the current thread is inside a {@link #runAsSeed(Runnable)} block. */
    public static boolean isSeed() {
        return SEED.get();
    }
}
