/*
 * Collects, once at construction, how each @Replicated entity is stored by walking every entity
 * persister in Hibernate's mapping metamodel and building one immutable Descriptor per kept
 * entity. An entity is kept only when its mapped class carries the annotation and its persister is
 * an AbstractEntityPersister. During the same walk, the roles of owned many-to-many sets are
 * collected for isOwnedJoinRole. The two lookup maps are built afterwards from the finished list,
 * so every lookup answers the same Descriptor instances, and nothing changes after the
 * constructor.
 */
package bg.market.replication;

import jakarta.persistence.EntityManagerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.metamodel.MappingMetamodel;
import org.hibernate.persister.collection.AbstractCollectionPersister;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.type.CollectionType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.springframework.stereotype.Component;

/**
 * The {@link Replicated} entities of this service, read from its JPA metamodel: per entity its
 * table, id, single-column properties and owned join tables.
 */
@Component
public class EntityRegistry {

    /** One single-column property; {@code reference} when it is a foreign key to another row. */
    public record Column(String property, String column, boolean reference) {}

    /** An owned many-to-many set: {@code keyColumn} points at the owner, {@code elementColumn} at the member. */
    public record JoinTable(String property, String table, String keyColumn, String elementColumn) {}

    /** How one replicated entity is stored. */
    public record Descriptor(String type, Class<?> entityClass, String table, String idColumn,
                             String idProperty, List<Column> columns, List<JoinTable> joins,
                             boolean uniqueValueIsIdentity) {

        /**
         * Linear search by property name. It is empty for the id, for a collection, and for a
         * property that was not kept as a single column.
         */
        public Optional<Column> column(String property) {
            return columns.stream().filter(c -> c.property().equals(property)).findFirst();
        }

        /**
         * Same search by column name, for callers that start from a database column rather than an
         * entity property.
         */
        public Optional<Column> columnNamed(String column) {
            return columns.stream().filter(c -> c.column().equals(column)).findFirst();
        }
    }

    private final List<Descriptor> all;
    private final Map<String, Descriptor> byType;
    private final Map<Class<?>, Descriptor> byClass;
    /**
     * Filled only inside the constructor's walk and read afterwards.
     */
    private final Set<String> ownedJoinRoles = new HashSet<>();

    public EntityRegistry(EntityManagerFactory entityManagerFactory) {
        // Unwrapped to reach Hibernate's persisters, which expose table and column names that the
        // JPA metamodel does not.
        MappingMetamodel metamodel = entityManagerFactory.unwrap(SessionFactoryImplementor.class)
                .getMappingMetamodel();
        List<Descriptor> found = new ArrayList<>();
        metamodel.forEachEntityDescriptor(persister -> {
            Replicated replicated = persister.getMappedClass().getAnnotation(Replicated.class);
            // Skips unannotated entities and persisters that lack the column-name methods used
            // below.
            if (replicated == null || !(persister instanceof AbstractEntityPersister entity)) {
                return;
            }
            List<Column> columns = new ArrayList<>();
            List<JoinTable> joins = new ArrayList<>();
            String[] names = entity.getPropertyNames();
            Type[] types = entity.getPropertyTypes();
            for (int i = 0; i < names.length; i++) {
                // A collection property never becomes a Column. Only a many-to-many set owned by
                // this side, not the inverse side, is recorded; every other collection is skipped
                // by the continue.
                if (types[i] instanceof CollectionType collection) {
                    var set = (AbstractCollectionPersister) metamodel.getCollectionDescriptor(collection.getRole());
                    if (set.isManyToMany() && !set.isInverse()) {
                        // Only the first key column and the first element column are recorded.
                        joins.add(new JoinTable(names[i], set.getTableName(),
                                set.getKeyColumnNames()[0], set.getElementColumnNames()[0]));
                        ownedJoinRoles.add(set.getRole());
                    }
                    continue;
                }
                String[] columnNames = entity.getPropertyColumnNames(i);
                // A property spread over several columns, or with no column name, is left out of
                // the payload columns.
                if (columnNames != null && columnNames.length == 1 && columnNames[0] != null) {
                    // An entity-typed property is marked as a reference, so RowSnapshot stores the
                    // referenced row's id instead of the object.
                    columns.add(new Column(names[i], columnNames[0], types[i] instanceof EntityType));
                }
            }
            // The type name comes from the annotation's value; the id column is the first
            // identifier column.
            found.add(new Descriptor(replicated.value(), persister.getMappedClass(),
                    entity.getIdentifierTableName(), entity.getIdentifierColumnNames()[0],
                    entity.getIdentifierPropertyName(), List.copyOf(columns), List.copyOf(joins),
                    replicated.uniqueValueIsIdentity()));
        });
        all = List.copyOf(found);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two entities
        // sharing one @Replicated value make the constructor, and so the bean, fail.
        byType = all.stream().collect(Collectors.toMap(Descriptor::type, Function.identity()));
        byClass = all.stream().collect(Collectors.toMap(Descriptor::entityClass, Function.identity()));
    }

    public List<Descriptor> all() {
        return all;
    }

    public Optional<Descriptor> byType(String type) {
        return Optional.ofNullable(byType.get(type));
    }

    public Optional<Descriptor> byClass(Class<?> mappedClass) {
        return Optional.ofNullable(byClass.get(mappedClass));
    }

    /** Whether the collection role is an owned join set of a replicated entity. */
    public boolean isOwnedJoinRole(String collectionRole) {
        // An unknown role, or a role of an inverse or non-many-to-many collection, answers false.
        return ownedJoinRoles.contains(collectionRole);
    }
}
