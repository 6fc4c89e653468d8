-- The replication tables: the change log and the bookkeeping of the pull.

CREATE TABLE change_log (
    id          uuid PRIMARY KEY,
    node_id     text        NOT NULL,
    -- The writing transaction, compared with pg_snapshot_xmin by ChangeLog.since.
    tx          bigint      NOT NULL DEFAULT (pg_current_xact_id()::text::bigint),
    sequence    bigserial   NOT NULL,
    entity_type text        NOT NULL,
    entity_id   uuid        NOT NULL,
    operation   text        NOT NULL,
    payload     text,
    changed_at  timestamptz NOT NULL,
    changed_by  text
);
CREATE INDEX change_log_position ON change_log (tx, sequence);
CREATE INDEX change_log_entity ON change_log (entity_type, entity_id, changed_at);

CREATE TABLE replication_cursors (
    peer_node_id         text PRIMARY KEY,
    log_id               text,
    last_tx              bigint NOT NULL DEFAULT 0,
    last_sequence        bigint NOT NULL DEFAULT 0,
    last_success_at      timestamptz,
    last_attempt_at      timestamptz,
    last_error           text,
    consecutive_failures int    NOT NULL DEFAULT 0,
    clock_skew_millis    bigint,
    received_changes     bigint NOT NULL DEFAULT 0
);

CREATE TABLE replication_inbox (
    change_id       uuid PRIMARY KEY,
    source_node_id  text,
    entity_type     text        NOT NULL,
    entity_id       uuid        NOT NULL,
    change_json     text        NOT NULL,
    reason          text,
    conflict        boolean     NOT NULL DEFAULT FALSE,
    attempts        int         NOT NULL DEFAULT 1,
    first_failed_at timestamptz NOT NULL DEFAULT now(),
    last_failed_at  timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE replication_pending_binaries (
    entity_type    text        NOT NULL,
    entity_id      uuid        NOT NULL,
    property       text        NOT NULL,
    source_node_id text,
    length         bigint      NOT NULL,
    sha256         text        NOT NULL,
    attempts       int         NOT NULL DEFAULT 0,
    created_at     timestamptz NOT NULL DEFAULT now(),
    PRIMARY KEY (entity_type, entity_id, property)
);

CREATE TABLE replication_discarded (
    entity_type  text        NOT NULL,
    entity_id    uuid        NOT NULL,
    reason       text,
    discarded_at timestamptz NOT NULL DEFAULT now(),
    PRIMARY KEY (entity_type, entity_id)
);

CREATE TABLE replication_state (
    key        text PRIMARY KEY,
    value      text,
    updated_at timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE replication_type_columns (
    entity_type  text PRIMARY KEY,
    columns_hash text        NOT NULL,
    columns      text        NOT NULL,
    since        timestamptz NOT NULL DEFAULT now()
);
