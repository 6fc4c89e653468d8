package bg.market.replication;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManagerFactory;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.Status;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.AbstractCollectionEvent;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostCollectionRecreateEvent;
import org.hibernate.event.spi.PostCollectionRecreateEventListener;
import org.hibernate.event.spi.PostCollectionRemoveEvent;
import org.hibernate.event.spi.PostCollectionRemoveEventListener;
import org.hibernate.event.spi.PostCollectionUpdateEvent;
import org.hibernate.event.spi.PostCollectionUpdateEventListener;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Records every insert, update and delete of a {@link Replicated} entity.
 *
 * <p>Changes are captured from Hibernate events, so the log holds the entity's mapped
 * properties rather than SQL.
 */
@Component
public class ReplicationEventListener
        implements PostInsertEventListener,
                   PostUpdateEventListener,
                   PostDeleteEventListener,
                   PostCollectionRecreateEventListener,
                   PostCollectionUpdateEventListener,
                   PostCollectionRemoveEventListener {

    private static final Logger log = LoggerFactory.getLogger(ReplicationEventListener.class);

    private final EntityManagerFactory entityManagerFactory;
    private final EntityRegistry registry;
    private final RowSnapshot snapshot;
    private final ChangeLog changeLog;
    private final NodeIdentity nodeIdentity;

    public ReplicationEventListener(EntityManagerFactory entityManagerFactory,
                                    EntityRegistry registry,
                                    RowSnapshot snapshot,
                                    ChangeLog changeLog,
                                    NodeIdentity nodeIdentity) {
        this.entityManagerFactory = entityManagerFactory;
        this.registry = registry;
        this.snapshot = snapshot;
        this.changeLog = changeLog;
        this.nodeIdentity = nodeIdentity;
    }

    @PostConstruct
    void register() {
        // The listeners are added to Hibernate's own registry for this factory, so they apply to
        // every session it opens.
        SessionFactoryImplementor factory =
                entityManagerFactory.unwrap(SessionFactoryImplementor.class);
        EventListenerRegistry listeners =
                factory.getServiceRegistry().getService(EventListenerRegistry.class);
        // appendListeners, not setListeners: keep whatever else is registered
        listeners.appendListeners(EventType.POST_INSERT, this);
        listeners.appendListeners(EventType.POST_UPDATE, this);
        listeners.appendListeners(EventType.POST_DELETE, this);
        // Changes to a join table fire no row event, so collections are watched too.
        listeners.appendListeners(EventType.POST_COLLECTION_RECREATE, this);
        listeners.appendListeners(EventType.POST_COLLECTION_UPDATE, this);
        listeners.appendListeners(EventType.POST_COLLECTION_REMOVE, this);
    }

    @Override
    public void onPostInsert(PostInsertEvent event) {
        // The state is the entity's property values as written, in the persister's property order.
        upsert(event.getPersister(), event.getId(), event.getState());
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        upsert(event.getPersister(), event.getId(), event.getState());
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        EntityPersister persister = event.getPersister();
        // Classes the registry does not know are ignored. A delete carries no row, so its payload
        // is null.
        registry.byClass(persister.getMappedClass())
                .ifPresent(d -> record(d, event.getId(), ChangeOperation.DELETE, null));
    }

    @Override
    public void onPostRecreateCollection(PostCollectionRecreateEvent event) {
        ownerCollectionChanged(event);
    }

    @Override
    public void onPostUpdateCollection(PostCollectionUpdateEvent event) {
        ownerCollectionChanged(event);
    }

    @Override
    public void onPostRemoveCollection(PostCollectionRemoveEvent event) {
        ownerCollectionChanged(event);
    }

    /**
     * A change to an owned join table is recorded as an upsert of the owning entity, whose
     * snapshot carries the collection.
     */
    private void ownerCollectionChanged(AbstractCollectionEvent event) {

        PersistentCollection<?> collection = event.getCollection();
        // Collections outside the owned join roles are ignored, as is an event without a
        // collection.
        if (collection == null || !registry.isOwnedJoinRole(collection.getRole())) return;

        Object owner = event.getAffectedOwnerOrNull();
        if (owner == null) return;

        // An owner that is being deleted is recorded by its own delete event.
        EntityEntry entry = event.getSession().getPersistenceContextInternal().getEntry(owner);
        // An owner with no entry in the persistence context is still recorded.
        if (entry != null && (entry.getStatus() == Status.DELETED || entry.getStatus() == Status.GONE))
            return;

        // The owner's current values, including the changed collection.
        EntityPersister persister = event.getSession()
            .getEntityPersister(event.getAffectedOwnerEntityName(), owner);

        // Collection events carry no entity state, so the owner's values are read from the owner
        // itself. An owner saved with a new owned collection also gets a recreate event, so it can
        // be recorded both by onPostInsert and here. A null owner id ends in the non-UUID warning
        // below.
        upsert(persister, event.getAffectedOwnerIdOrNull(), persister.getValues(owner));
    }

    private void upsert(EntityPersister persister, Object id, Object[] state) {
        registry.byClass(persister.getMappedClass())
                .ifPresent(d -> record(d, id,
                        ChangeOperation.UPSERT,
                        snapshot.of(d, id, persister.getPropertyNames(), state)));
    }

    private void record(EntityRegistry.Descriptor descriptor, Object id,
                        ChangeOperation operation, Map<String, Object> row) {

        // A null id also fails this test and is only logged.
        if (!(id instanceof UUID entityId)) {
            // Only UUID keys can be addressed for replication; note it and let the write proceed.
            log.warn("Change to {} with a non-UUID key {} - not logged",
                    descriptor.type(), id);
            return;
        }

        // Written into the caller's transaction: this row and the one it describes
        // commit together or not at all.
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            log.warn("Change to {} {} happened outside a transaction - not logged",
                    descriptor.type(), entityId);
            return;
        }

        // Seed rows are stamped Instant.EPOCH so they lose every conflict, and carry the seed
        // principal to mark them as machine-originated.
        boolean seed = ReplicationContext.isSeed();
        // The payload, stamp and principal are fixed at flush time. A later change to the same row
        // writes another record.
        changeLog.insert(ChangeRecord.local(
                nodeIdentity.nodeId(),
                descriptor.type(),
                entityId,
                operation,
                row == null ? null : toJson(descriptor, row),
                seed ? Instant.EPOCH : changeLog.stamp(),
                seed ? ChangeLog.SEED : CurrentUser.name()));
    }

    private static String toJson(EntityRegistry.Descriptor descriptor, Map<String, Object> row) {
        try {
            return ReplicationJson.mapper().writeValueAsString(row);
        } catch (Exception e) {
            // Record a marker rather than failing the user's write.
            log.error("Could not serialise a {} row for the change log", descriptor.type(), e);
            // The change record is still written with this marker in place of the row, so the
            // operation and id stay in the log.
            return "{\"_error\":\"not serialisable\"}";
        }
    }

    @Override
    public boolean requiresPostCommitHandling(EntityPersister persister) {
        // All recording happens during the flush inside the transaction, so no callback after
        // commit is needed.
        return false;
    }
}
