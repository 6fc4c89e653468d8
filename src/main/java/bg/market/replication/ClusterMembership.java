package bg.market.replication;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Hibernate;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The cluster membership of this service.
 *
 * <ul>
 *   <li><b>Reset on join.</b> When the cluster generation changes and the cluster is joined, the
 *       replicated tables of this service and its replication bookkeeping are wiped, so the data
 *       is pulled again from peers. This happens once per generation.
 *   <li><b>Existing data into the change log.</b> Outside a joined cluster, every row that has no
 *       entry in the change log yet is written there once as an UPSERT. On the first run, a
 *       database that predates replication publishes its rows as real history with a current
 *       stamp; otherwise the rows are published as seed data stamped with the epoch.
 * </ul>
 *
 * <p>{@link #ensureInitialised} is idempotent: after the reset the generation is recorded, and a
 * second baseline run finds a change-log entry for every row and publishes nothing.
 */
@Component
public class ClusterMembership {

	private static final Logger log = LoggerFactory.getLogger(ClusterMembership.class);

	/** The state key: the cluster generation applied. */
	static final String GENERATION_KEY = "cluster_generation";

	/** The state key: the identification of this service's change-log history. */
	static final String LOG_ID_KEY = "log_id";

	/**
	 * The state key: that the initial existing data has been written once into the change log.
	 */
	static final String INITIAL_BASELINE_KEY = "initial_baseline_done";

	private final ClusterConfig clusterConfig;
	private final ReplicationStore store;
	private final EntityRegistry registry;
	private final ChangeLog changeLog;
	private final RowSnapshot snapshot;
	private final NodeIdentity nodeIdentity;
	private final JdbcTemplate jdbc;
	private final TransactionTemplate transaction;
	private final EntityManagerFactory entityManagerFactory;
	private final String serviceHistoryTable;

	/** The change-log identification, established lazily inside a transaction. */
	private volatile String logId;

	/** Whether the initial-existing-data check was already executed in this process. */
	private boolean baselineCheckedThisRun;

	public ClusterMembership(ClusterConfig clusterConfig, ReplicationStore store,
			EntityRegistry registry, ChangeLog changeLog, RowSnapshot snapshot,
			NodeIdentity nodeIdentity, JdbcTemplate jdbc,
			PlatformTransactionManager transactionManager,
			EntityManagerFactory entityManagerFactory,
			@Value("${spring.flyway.table:flyway_schema_history}") String serviceHistoryTable) {
		this.clusterConfig = clusterConfig;
		this.store = store;
		this.registry = registry;
		this.changeLog = changeLog;
		this.snapshot = snapshot;
		this.nodeIdentity = nodeIdentity;
		this.jdbc = jdbc;
		this.transaction = new TransactionTemplate(transactionManager);
		this.entityManagerFactory = entityManagerFactory;
		this.serviceHistoryTable = serviceHistoryTable;
	}

	/**
	 * Aligns this service with the own cluster membership - idempotent. Does not run concurrently
	 * with itself, since it may truncate tables.
	 */
	public synchronized void ensureInitialised() {
		// The stored generation is null on the first start, so a first start inside a joined
		// cluster always resets.
		ClusterConfig.Cluster cluster = clusterConfig.current();
		String applied = store.state(GENERATION_KEY).orElse(null);
		// The generation is stored only after a reset succeeds. If resetForJoin throws, the next
		// call tries the reset again.
		if (!cluster.generation().equals(applied)) {
			// A new generation of a joined cluster wipes the replicated data once.
			if (cluster.joined()) {
				resetForJoin(cluster);
			}
			store.putState(GENERATION_KEY, cluster.generation());
		}
		// This establishes the log identity, and runs its restored-database check, before any
		// baseline row is written under it.
		logId();
		// Existing data is published only outside a joined cluster; a joined one pulls it from
		// peers.
		if (!cluster.joined() && !baselineCheckedThisRun) {
			publishBaseline();
			baselineCheckedThisRun = true;
		}
	}

	/** Whether this service belongs to a joined cluster. */
	public boolean isJoined() {
		return clusterConfig.current().joined();
	}

	public boolean mayCreateDefaults() {
		// Defaults only outside a joined cluster, or before anything was pulled from peers.
		return !isJoined() || !store.hasEverPulled();
	}

	/**
	 * The identification of this service's change-log history, created on first use. When the
	 * change log holds transaction numbers at or beyond the current snapshot's xmax - the database
	 * was restored elsewhere - those rows are set to transaction 0 and a new identification is
	 * chosen, so peers read this log again.
	 */
	public String logId() {
		// This is a double-checked read. The field is volatile, so a non-null value seen here is
		// fully published.
		String current = logId;
		if (current != null) {
			return current;
		}
		synchronized (this) {
			if (logId == null) {
				logId = transaction.execute(status -> {
					String stored = store.state(LOG_ID_KEY).orElse(null);
					Long highest = jdbc.queryForObject("SELECT MAX(tx) FROM change_log", Long.class);
					Long next = jdbc.queryForObject(
							"SELECT pg_snapshot_xmax(pg_current_snapshot())::text::bigint", Long.class);
					// xmax is the first transaction not yet begun. A logged tx at or beyond it
					// cannot come from this database's history, for example MAX(tx) = 5000 with
					// xmax = 4200. An empty change_log gives a null MAX, which never counts as
					// future.
					boolean future = highest != null && next != null && highest >= next;
					if (stored == null || future) {
						if (future) {
							// The rows are kept but moved to transaction 0. Only the new identity
							// below makes peers read them again.
							int reset = jdbc.update("UPDATE change_log SET tx = 0 WHERE tx <> 0");
							log.warn("The change log holds transaction numbers from the future - the database was "
									+ "restored elsewhere. {} rows set to transaction 0; starting a new log "
									+ "identity so peers read it again.", reset);
						}
						stored = UUID.randomUUID().toString();
						store.putState(LOG_ID_KEY, stored);
					}
					return stored;
				});
			}
			return logId;
		}
	}

	/**
	 * Wipes this service's replicated data so it is pulled again from peers.
	 */
	private void resetForJoin(ClusterConfig.Cluster cluster) {
		// The set drops join tables shared by several descriptors, because TRUNCATE rejects a
		// table listed twice.
		Set<String> tables = new LinkedHashSet<>();
		for (EntityRegistry.Descriptor descriptor : registry.all()) {
			descriptor.joins().forEach(join -> tables.add(quote(join.table())));
			tables.add(quote(descriptor.table()));
		}
		// The new identification is stored in the same transaction as the wipe.
		String newLogId = UUID.randomUUID().toString();
		transaction.executeWithoutResult(status -> {
			// TRUNCATE with an empty table list would be invalid SQL.
			if (!tables.isEmpty()) {
				jdbc.execute("TRUNCATE TABLE " + String.join(", ", tables) + " CASCADE");
			}
			// The replication bookkeeping goes with the data.
			jdbc.update("DELETE FROM change_log");
			jdbc.update("DELETE FROM replication_cursors");
			jdbc.update("DELETE FROM replication_inbox");
			jdbc.update("DELETE FROM replication_pending_binaries");
			jdbc.update("DELETE FROM replication_discarded");
			// A new history: peers read this log again from the beginning. The initial baseline
			// counts as done.
			store.putState(LOG_ID_KEY, newLogId);
			// Marking the baseline done means a later run outside the cluster publishes leftover
			// rows as epoch-stamped seed data, not as real history.
			store.putState(INITIAL_BASELINE_KEY, "true");
		});
		// The field is set only after the commit. A failed transaction leaves the previous
		// identity in place.
		logId = newLogId;
		log.warn("Joined cluster {} - replicated data of this service was reset and will be pulled "
				+ "from peers", cluster.clusterId());
	}

	/** Writes existing rows without a change-log entry once into the change log. */
	private void publishBaseline() {
		// The run counts as initial only while the key is absent.
		boolean initial = store.state(INITIAL_BASELINE_KEY).isEmpty();
		// Only on the first run can rows be real history from before replication.
		boolean realData = initial && databasePredatesReplication();
		String changedBy = realData ? ChangeLog.BASELINE : ChangeLog.SEED;
		SessionFactoryImplementor sessionFactory = entityManagerFactory
				.unwrap(SessionFactoryImplementor.class);
		int published = 0;
		for (EntityRegistry.Descriptor descriptor : registry.all()) {
			// Only rows not yet in the change log.
			List<UUID> ids = transaction.execute(status -> jdbc.query(
					"SELECT t." + quote(descriptor.idColumn()) + " FROM " + quote(descriptor.table())
							+ " t WHERE NOT EXISTS (SELECT 1 FROM change_log c WHERE c.entity_type = ? "
							+ "AND c.entity_id = t." + quote(descriptor.idColumn()) + ")",
					(rs, n) -> rs.getObject(1, UUID.class), descriptor.type()));
			if (ids == null || ids.isEmpty()) {
				continue;
			}
			EntityPersister persister = sessionFactory.getMappingMetamodel()
					.getEntityDescriptor(descriptor.entityClass());
			// Each chunk of 200 commits on its own. If a later chunk fails, the earlier ones stay
			// published, and the NOT EXISTS query skips them on the next run.
			for (List<UUID> chunk : chunks(ids, 200)) {
				Integer count = transaction.execute(status -> {
					EntityManager entityManager = EntityManagerFactoryUtils
							.getTransactionalEntityManager(entityManagerFactory);
					int written = 0;
					for (UUID id : chunk) {
						Object entity = entityManager.find(descriptor.entityClass(), id);
						// A row deleted since the id query is skipped.
						if (entity == null) {
							continue;
						}
						Object[] values = persister.getValues(entity);
						String[] names = persister.getPropertyNames();
						for (EntityRegistry.JoinTable join : descriptor.joins()) {
							for (int i = 0; i < names.length; i++) {
								if (names[i].equals(join.property())) {
									// This loads the lazy join collections while the session is
									// still open, so the snapshot sees their contents.
									Hibernate.initialize(values[i]);
								}
							}
						}
						Map<String, Object> row = snapshot.of(descriptor, id, names, values);
						// Real history gets a current stamp; seed data is stamped with the epoch.
						changeLog.insert(ChangeRecord.local(nodeIdentity.nodeId(), descriptor.type(), id,
								ChangeOperation.UPSERT, json(row),
								realData ? changeLog.stamp() : Instant.EPOCH, changedBy));
						written++;
					}
					// Clearing keeps the persistence context from holding every entity loaded
					// across a chunk.
					entityManager.clear();
					return written;
				});
				published += count == null ? 0 : count;
			}
		}
		// The key is written only after every type has been processed. A failure partway leaves
		// the next run still initial.
		if (initial) {
			store.putState(INITIAL_BASELINE_KEY, "true");
		}
		if (published > 0) {
			log.info("Published {} existing rows to the change log as {}", published, changedBy);
		}
	}

	/**
	 * Whether this service's Flyway history began more than ten minutes before the replication
	 * history, i.e. the database held data before replication was installed.
	 */
	private boolean databasePredatesReplication() {
		try {
			// If either history has no rows, the comparison is null and COALESCE turns it into
			// false. For example, with a service start of 09:00 and a replication start of 09:30,
			// the check is 09:00 < 09:20, which is true.
			return Boolean.TRUE.equals(jdbc.queryForObject(
				"SELECT COALESCE((SELECT MIN(installed_on) FROM " + quote(serviceHistoryTable)
						+ " WHERE success) < (SELECT MIN(installed_on) FROM flyway_replication_history)"
						+ " - INTERVAL '10 minutes', FALSE)", Boolean.class));
		} catch (RuntimeException unknown) {
			// Any query failure, for example a missing history table, yields true.
			return true; // when unknown, treat the data as real history
		}
	}

	private static String json(Map<String, Object> row) {
		try {
			return ReplicationJson.mapper().writeValueAsString(row);
		} catch (Exception e) {
			// If a row cannot be serialised, this fixed payload is logged instead and the row
			// still counts as published.
			return "{\"_error\":\"not serialisable\"}";
		}
	}

	private static <T> List<List<T>> chunks(List<T> items, int size) {
		List<List<T>> chunks = new ArrayList<>();
		for (int i = 0; i < items.size(); i += size) {
			// For 450 items this gives [0,200), [200,400) and [400,450). The chunks are subList
			// views of the same list.
			chunks.add(items.subList(i, Math.min(items.size(), i + size)));
		}
		return chunks;
	}

	private static String quote(String identifier) {
		return Sql.quote(identifier);
	}

}
