package bg.market.replication;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

/**
 * The column catch-up: columns added to an entity type are filled into existing rows from the
 * values the change log carries for them.
 *
 * <p>The properties of every type are recorded as a hash. When a type's properties differ from
 * the recorded ones, the added columns are written from the log into the rows whose versions
 * carry them. Rows that wait for rows they point at, or that could not be written, are retried
 * on later runs; the hash is recorded only once none are left.
 */
@Component
public class ColumnCatchUp {

	private static final Logger log = LoggerFactory.getLogger(ColumnCatchUp.class);

	private static final TypeReference<Map<String, Object>> ROW = new TypeReference<>() {
	};

	static final int PAGE = 200;

	/**
	 * The outcome of filling up one type.
	 *
	 * @param type      the filled type
	 * @param added     the columns whose values have been written
	 * @param applied   how many rows have been written from the change log
	 * @param waiting   how many rows wait until the rows they point at arrive
	 * @param failed    how many rows could not be written
	 */
	public record Result(String type, Set<String> added, int applied, int waiting, int failed) {
	}

	private record Pending(Set<String> added, Set<UUID> rows) {
	}

	private final EntityRegistry registry;
	private final ChangeLog changeLog;
	private final ChangeApplier applier;
	private final ReplicationStore store;
	private final NodeIdentity nodeIdentity;

	/** Per type, the rows whose new columns wait for rows they point at, with the columns. */
	private final Map<String, Pending> waiting = new LinkedHashMap<>();

	/**
	 * Per type, the rows whose new columns could not be written, with the columns. They are
	 * retried, and the hash of the type is not recorded while any remain.
	 */
	private final Map<String, Pending> failing = new LinkedHashMap<>();

	/** Types whose catch-up failed in a run; they are checked again on the next run. */
	private final Set<String> unchecked = new LinkedHashSet<>();

	/** Types the catch-up has given up on in this process. */
	private final Set<String> givenUp = new LinkedHashSet<>();

	/** Runs that retried waiting or failing rows; after 60 they are let go. */
	private int retries;

	/** Runs in which unchecked types failed again; after 60 they are given up. */
	private int uncheckedRetries;

	/** Whether the check of all types has run at least once. */
	private boolean checked;

	public ColumnCatchUp(EntityRegistry registry, ChangeLog changeLog, ChangeApplier applier,
			ReplicationStore store, NodeIdentity nodeIdentity) {
		this.registry = registry;
		this.changeLog = changeLog;
		this.applier = applier;
		this.store = store;
		this.nodeIdentity = nodeIdentity;
	}

	/**
	 * Fills every type whose columns changed since they were last recorded - and retries rows left
	 * waiting or failing.
	 */
	public synchronized List<Result> run() {
		List<Result> results = new ArrayList<>();
		Set<String> lookedAt = new LinkedHashSet<>();
		// The full check runs on the first call and after recheck. After that, only types that
		// failed a check are looked at again.
		if (!checked || !unchecked.isEmpty()) {
			Map<String, String> recorded = store.typeColumnHashes();
			Set<String> failedAgain = new LinkedHashSet<>();
			for (EntityRegistry.Descriptor descriptor : registry.all()) {
				if (checked && !unchecked.contains(descriptor.type())) {
					continue;
				}
				lookedAt.add(descriptor.type());
				Set<String> current = properties(descriptor);
				String hash = hash(current);
				// A type without a recorded hash gets null here and never matches.
				if (hash.equals(recorded.get(descriptor.type()))) {
					continue;
				}
				Set<String> added = added(descriptor, current, recorded);
				// Removed properties alone give an empty set, and only the new hash is recorded.
				if (!added.isEmpty()) {
					try {
						results.add(catchUp(descriptor, added, null));
					} catch (DataAccessException failure) {
						// A lost connection is rethrown before any retry state changes, so this
						// run's bookkeeping is left as it was.
						if (ChangeApplier.connectionLost(failure)) {
							// A lost connection is not a finding of the catch-up.
							throw failure;
						}
						// The hash stays unrecorded, so the type is checked again on the next run.
						log.warn("New columns {} of {} could not be caught up: {}", added, descriptor.type(),
								failure.getMostSpecificCause().getMessage());
						results.add(new Result(descriptor.type(), Set.copyOf(added), 0, 0, 1));
						failedAgain.add(descriptor.type());
						continue;
					}
				}
				recordIfDone(descriptor);
			}
			// Only runs after the first check count. The counter accumulates over such runs and is
			// cleared only by recheck.
			if (checked && !failedAgain.isEmpty() && ++uncheckedRetries >= 60) {
				// Given up until the next start.
				log.error("New columns of {} could not be caught up in {} runs - left "
						+ "until the next start", failedAgain, uncheckedRetries);
				givenUp.addAll(failedAgain);
				failedAgain.clear();
			}
			// Types given up above are left out, so they are not checked again until recheck or
			// restart.
			unchecked.clear();
			unchecked.addAll(failedAgain);
			checked = true;
		}
		if (!waiting.isEmpty() || !failing.isEmpty()) {
			boolean tried = false;
			for (EntityRegistry.Descriptor descriptor : registry.all()) {
				Pending waits = waiting.get(descriptor.type());
				Pending fails = failing.get(descriptor.type());
				// Types checked in this run already had their pending rows handled by the full
				// catch-up above.
				if (lookedAt.contains(descriptor.type()) || (waits == null && fails == null)) {
					continue;
				}
				// Waiting and failing rows of a type are retried together.
				Set<UUID> rows = new LinkedHashSet<>();
				if (waits != null) {
					rows.addAll(waits.rows());
				}
				if (fails != null) {
					rows.addAll(fails.rows());
				}
				// Both Pending entries come from catchUp calls for the same type. The waiting
				// entry's columns are used when both exist.
				results.add(catchUp(descriptor, waits != null ? waits.added() : fails.added(), Set.copyOf(rows)));
				tried = true;
			}
			if (tried) {
				// Recorded before rows are let go, so a type with rows let go is caught up again at
				// the next start or recheck.
				for (Result result : results) {
					if (!lookedAt.contains(result.type())) {
						registry.byType(result.type()).ifPresent(this::recordIfDone);
					}
				}
				// This counts runs that retried and still left rows pending, not runs in total.
				boolean letGo = (!waiting.isEmpty() || !failing.isEmpty()) && ++retries >= 60;
				if (letGo) {
					if (!waiting.isEmpty()) {
						log.warn("Rows whose new columns wait for rows they point at are "
								+ "left: {}", waiting);
					}
					if (!failing.isEmpty()) {
						log.error("Rows whose new columns could not be written are left: "
								+ "{}", failing);
						// Only failing types are reported as given up. Waiting rows are dropped
						// without that mark.
						givenUp.addAll(failing.keySet());
					}
					waiting.clear();
					failing.clear();
				}
				if (waiting.isEmpty() && failing.isEmpty()) {
					// Rows that wait or fail later get their 60 runs anew.
					retries = 0;
				}
			}
		}
		return results;
	}

	/**
	 * The types whose new columns are not fully caught up: failing, unchecked and given up.
	 */
	public synchronized Set<String> failedTypes() {
		Set<String> failed = new LinkedHashSet<>(failing.keySet());
		failed.addAll(unchecked);
		// Given-up types count until the next recheck.
		failed.addAll(givenUp);
		return failed;
	}

	/**
	 * Forgets all retry state and runs the check of all types again.
	 */
	public synchronized List<Result> recheck() {
		checked = false;
		waiting.clear();
		failing.clear();
		unchecked.clear();
		givenUp.clear();
		retries = 0;
		uncheckedRetries = 0;
		return run();
	}

	private void recordIfDone(EntityRegistry.Descriptor descriptor) {
		if (!waiting.containsKey(descriptor.type()) && !failing.containsKey(descriptor.type())) {
			Set<String> current = properties(descriptor);
			// The comma-joined list is stored with the hash, because added() reads it back to
			// compute the difference next time.
			store.recordTypeColumns(descriptor.type(), hash(current), String.join(",", current));
		}
	}

	// --- the recorded properties -------------------------------------------------------------------

	/**
	 * <b>All</b> the properties of the type, sorted - columns and join tables.
	 */
	static Set<String> properties(EntityRegistry.Descriptor descriptor) {
		// Sorting makes the hash independent of declaration order. For example, {b, a} hashes as
		// "a,b".
		Set<String> properties = new TreeSet<>();
		descriptor.columns().forEach(column -> properties.add(column.property()));
		descriptor.joins().forEach(join -> properties.add(join.property()));
		return properties;
	}

	static String hash(Set<String> properties) {
		return RowSnapshot.sha256(String.join(",", properties));
	}

	/**
	 * The columns added to the type. With recordings: all current properties for a type without
	 * one, otherwise the current properties minus the recorded ones. Without any recording: the
	 * columns missing from this node's newest own payload of the type.
	 */
	private Set<String> added(EntityRegistry.Descriptor descriptor, Set<String> current,
			Map<String, String> recorded) {
		// With no recordings at all, the own newest payload is the only reference. That fallback
		// compares columns only, not join properties.
		if (!recorded.isEmpty()) {
			if (!recorded.containsKey(descriptor.type())) {
				// A type not recorded yet: all of its properties count as added.
				return current;
			}
			Set<String> before = store.typeColumns(descriptor.type())
					.map(columns -> Arrays.stream(columns.split(","))
							.map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet()))
					.orElse(Set.of());
			Set<String> added = new TreeSet<>(current);
			added.removeAll(before);
			return added;
		}
		Optional<String> own = changeLog.newestOwnPayload(descriptor.type(), nodeIdentity.nodeId());
		// Without an own payload there is nothing to compare against, so nothing counts as added.
		if (own.isEmpty()) {
			return Set.of();
		}
		Map<String, Object> row;
		try {
			row = ReplicationJson.mapper().readValue(own.get(), ROW);
		} catch (Exception unreadable) {
			return Set.of();
		}
		Set<String> added = new TreeSet<>();
		descriptor.columns().forEach(column -> {
			if (!row.containsKey(column.property())) {
				added.add(column.property());
			}
		});
		return added;
	}

	// --- catching up -----------------------------------------------------------------------------

	/**
	 * Writes the added columns into the rows whose versions in the log carry them, a page at a
	 * time in id order - or only into the given rows.
	 */
	private Result catchUp(EntityRegistry.Descriptor descriptor, Set<String> added, Set<UUID> only) {
		int applied = 0;
		int failed = 0;
		Set<UUID> stillWaiting = new LinkedHashSet<>();
		Set<UUID> stillFailing = new LinkedHashSet<>();
		UUID after = null;
		while (true) {
			// A given row set is processed in a single pass with no paging.
			List<UUID> rows = only != null ? List.copyOf(only)
					: changeLog.rowsCarrying(descriptor.type(), added, after, PAGE);
			for (UUID row : rows) {
				switch (catchUpRow(descriptor, row, added)) {
					case APPLIED -> applied++;
					case WAITING -> stillWaiting.add(row);
					// For these outcomes there is nothing left to write.
					case STALE, DISCARDED, UNKNOWN_TYPE, DUPLICATE -> {
						// Nothing left to write for this row.
					}
					// Any other outcome, including CONFLICT, marks the row for a retry.
					default -> {
						failed++;
						stillFailing.add(row);
					}
				}
			}
			// A short page ends the scan. A row count that is an exact multiple of PAGE costs one
			// extra empty query.
			if (only != null || rows.size() < PAGE) {
				break;
			}
			// The next page starts after the last id returned, so pages must come back in id
			// order.
			after = rows.get(rows.size() - 1);
		}
		// These entries are replaced with this call's result, not merged with earlier ones.
		if (stillWaiting.isEmpty()) {
			waiting.remove(descriptor.type());
		} else {
			waiting.put(descriptor.type(), new Pending(added, stillWaiting));
		}
		if (stillFailing.isEmpty()) {
			failing.remove(descriptor.type());
		} else {
			failing.put(descriptor.type(), new Pending(added, stillFailing));
		}
		if (applied > 0 || failed > 0 || !stillWaiting.isEmpty()) {
			log.info("{}: new columns {} written from the log on {} rows, {} waiting for rows they point "
					+ "at, {} could not be written", descriptor.type(), added, applied, stillWaiting.size(),
					failed);
		}
		return new Result(descriptor.type(), Set.copyOf(added), applied, stillWaiting.size(), failed);
	}

	private ChangeApplier.Outcome catchUpRow(EntityRegistry.Descriptor descriptor,
			UUID id, Set<String> added) {
		try {
			Map<String, Object> values = new LinkedHashMap<>();
			String source = null;
			// Each added property is taken from the first version that carries it.
			for (ChangeRecord version : changeLog.versionsCarrying(descriptor.type(), id, added)) {
				Map<String, Object> row;
				try {
					row = ReplicationJson.mapper().readValue(version.payload(), ROW);
				} catch (Exception unreadable) {
					continue;
				}
				for (String property : added) {
					if (!values.containsKey(property) && row.containsKey(property)) {
						values.put(property, row.get(property));
						if (source == null) {
							// The node of the first version that supplied any value is passed on
							// as the source.
							source = version.nodeId();
						}
					}
				}
				// This stops reading versions once every added property has a value.
				if (values.size() == added.size()) {
					break;
				}
			}
			if (values.isEmpty()) {
				// No version carries a value: nothing to write.
				return ChangeApplier.Outcome.DUPLICATE;
			}
			return applier.reapplyColumns(descriptor.type(), id, values, source);
		} catch (DataAccessException failure) {
			if (ChangeApplier.connectionLost(failure)) {
				throw failure;
			}
			// Counted as a failure; the row is retried on a later run.
			log.warn("New columns {} of {} {} could not be read from the log: {}", added,
					descriptor.type(), id, failure.getMostSpecificCause().getMessage());
			// CONFLICT lands in the default case, which puts the row into the failing set.
			return ChangeApplier.Outcome.CONFLICT;
		} catch (RuntimeException unexpected) {
			log.warn("New columns {} of {} {} could not be written: {}", added, descriptor.type(),
					id, unexpected.getMessage());
			return ChangeApplier.Outcome.CONFLICT;
		}
	}
}
