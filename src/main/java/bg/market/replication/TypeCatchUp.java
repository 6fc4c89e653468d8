package bg.market.replication;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes the rows of a type that arrived before this service knew the type.
 *
 * <p>{@link ChangeApplier} records such changes as seen and writes nothing. A type is new here when
 * the registry of recorded types ({@link ReplicationStore#typeColumnHashes()}, kept by
 * {@link ColumnCatchUp}) holds other types but not it; then every entity's winning version from the
 * change log is written. A type whose rows wait or conflict is tried again on later runs.
 */
@Component
public class TypeCatchUp {

    private static final Logger log = LoggerFactory.getLogger(TypeCatchUp.class);

    private final EntityRegistry registry;
    private final ChangeLog changeLog;
    private final ChangeApplier applier;
    private final ReplicationStore store;

    /** Types looked at and done in this process. */
    private final Set<String> done = new HashSet<>();

    /** New types with rows that waited or conflicted; tried again on the next run. */
    private final Set<String> again = new LinkedHashSet<>();

    public TypeCatchUp(EntityRegistry registry, ChangeLog changeLog, ChangeApplier applier,
                       ReplicationStore store) {
        this.registry = registry;
        this.changeLog = changeLog;
        this.applier = applier;
        this.store = store;
    }

    public synchronized void run() {
        Map<String, String> recorded = store.typeColumnHashes();
        for (EntityRegistry.Descriptor descriptor : registry.all()) {
            String type = descriptor.type();
            boolean isNew = again.contains(type) || !recorded.isEmpty() && !recorded.containsKey(type);
            if (done.contains(type) || !isNew) {
                done.add(type);
                continue;
            }
            int written = 0;
            int left = 0;
            for (ChangeRecord change : changeLog.winningVersions(type)) {
                switch (applier.reapply(change)) {
                    case APPLIED -> written++;
                    case WAITING, CONFLICT -> left++;
                    default -> {
                        // Nothing to write for this row.
                    }
                }
            }
            log.info("{}: {} rows written from the change log kept from before the type was known here, {} left",
                    type, written, left);
            if (left == 0) {
                again.remove(type);
                done.add(type);
            } else {
                again.add(type);
            }
        }
    }
}
