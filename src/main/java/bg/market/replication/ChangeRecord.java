/*
 * Describes one replicated change to an entity, with its author node, operation, payload and
 * timestamp; tx and sequence are boxed so a new local change can hold null there.
 */
package bg.market.replication;

import java.time.Instant;
import java.util.UUID;

/** Елемент в потока на репликацията. */
public record ChangeRecord(
    UUID id,
    String nodeId,
    Long tx,
    Long sequence,
    String entityType,
    UUID entityId,
    ChangeOperation operation,
    String payload,
    Instant changedAt,
    String changedBy) {

  /** Нов локален запис, все още без tx и sequence. */
  public static ChangeRecord local(
      String nodeId,
      String entityType,
      UUID entityId,
      ChangeOperation operation,
      String payload,
      Instant changedAt,
      String changedBy) {
    // A new random id on each call keeps ChangeLog.insert from skipping it as a duplicate.
    return new ChangeRecord(
        UUID.randomUUID(),
        nodeId,
        null,
        null,
        entityType,
        entityId,
        operation,
        payload,
        changedAt,
        changedBy);
  }
}
