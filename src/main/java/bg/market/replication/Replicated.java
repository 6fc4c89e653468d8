package bg.market.replication;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a JPA entity whose changes are captured for replication. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Replicated {

    /** Name under which the entity's changes are replicated. */
    String value();

    /**
     * True when the entity's unique value identifies the row across nodes, so a row with
     * the same value may be treated as the same row.
     *
     * <p>Must be false when rows that share the unique value are still distinct rows.
     */
    boolean uniqueValueIsIdentity() default false;
}
