-- Foundation: document numbers, repeated requests, accounts, sessions, the audit log
-- and this installation's licence.

-- Next number of each document type, per year (common/DocumentNumbers).
CREATE TABLE document_sequence (
    doc_type   varchar(32) NOT NULL,
    year       integer     NOT NULL,
    next_value bigint      NOT NULL,
    PRIMARY KEY (doc_type, year)
);

-- Requests already answered, so that a repeat gets the same answer (common/RequestOnce).
CREATE TABLE client_request (
    id          uuid        PRIMARY KEY,
    kind        varchar(50) NOT NULL,
    user_id     uuid,
    fingerprint varchar(64) NOT NULL,
    created_at  timestamptz NOT NULL,
    answer      text
);

CREATE TABLE app_user (
    id                  uuid         PRIMARY KEY,
    version             bigint       NOT NULL,
    created_at          timestamptz  NOT NULL,
    username            varchar(50)  NOT NULL UNIQUE,
    password_hash       varchar(255) NOT NULL,
    full_name           varchar(150) NOT NULL,
    role                varchar(20)  NOT NULL,
    active              boolean      NOT NULL,
    last_login_at       timestamptz,
    password_changed_at timestamptz  NOT NULL,
    avatar_color        varchar(20)  NOT NULL,
    avatar_icon         varchar(20)
);

-- Only the SHA-256 of a token is kept.
CREATE TABLE auth_session (
    id         uuid        PRIMARY KEY,
    version    bigint      NOT NULL,
    created_at timestamptz NOT NULL,
    user_id    uuid        NOT NULL REFERENCES app_user (id),
    token_hash varchar(64) NOT NULL UNIQUE,
    expires_at timestamptz NOT NULL,
    revoked    boolean     NOT NULL
);

CREATE INDEX auth_session_user_idx ON auth_session (user_id);

-- user_id is empty for what nobody signed in did (scheduled jobs, the desktop password reset).
CREATE TABLE audit_log (
    id          uuid          PRIMARY KEY,
    version     bigint        NOT NULL,
    created_at  timestamptz   NOT NULL,
    user_id     uuid,
    username    varchar(50),
    action      varchar(50)   NOT NULL,
    entity_type varchar(50)   NOT NULL,
    entity_id   uuid,
    details     varchar(1000)
);

CREATE INDEX audit_log_created_idx ON audit_log (created_at);

-- One row: this installation's code, when it was installed and the latest day a check saw.
CREATE TABLE installation (
    singleton    boolean     PRIMARY KEY CHECK (singleton),
    code         varchar(19) NOT NULL,
    installed_at timestamptz NOT NULL,
    last_seen_on date        NOT NULL
);

-- Append-only; the newest row is the licence that counts.
CREATE TABLE installed_license (
    id           uuid        PRIMARY KEY,
    version      bigint      NOT NULL,
    created_at   timestamptz NOT NULL,
    license_text text        NOT NULL,
    installed_by uuid        REFERENCES app_user (id)
);
