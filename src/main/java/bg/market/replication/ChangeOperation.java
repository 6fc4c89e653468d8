/*
 * Names the two operations a change entry can record; ChangeLog stores and reads them by name.
 */
package bg.market.replication;

public enum ChangeOperation {
  UPSERT,
  DELETE
}
