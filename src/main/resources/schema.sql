-- Applied at every start (spring.sql.init.mode=always), so each statement is idempotent.
-- Messages, sources and evidence memory go with their chat or message: ChatService.deleteChat
-- deletes only the chat row.

CREATE TABLE IF NOT EXISTS chat (
    id         UUID PRIMARY KEY,
    tenant_id  UUID         NOT NULL,
    name       VARCHAR(255) NOT NULL,
    owner      BIGINT       NOT NULL,
    created_at TIMESTAMPTZ  NOT NULL,
    updated_at TIMESTAMPTZ  NOT NULL
);
CREATE INDEX IF NOT EXISTS chat_tenant_owner_updated_idx ON chat (tenant_id, owner, updated_at);

CREATE TABLE IF NOT EXISTS chat_message (
    id           UUID PRIMARY KEY,
    chat_id      UUID        NOT NULL REFERENCES chat (id) ON DELETE CASCADE,
    message      TEXT        NOT NULL,
    message_type VARCHAR(32) NOT NULL,
    created_at   TIMESTAMPTZ NOT NULL,
    updated_at   TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS chat_message_chat_created_idx ON chat_message (chat_id, created_at);

CREATE TABLE IF NOT EXISTS chat_message_source (
    chat_message_id UUID      NOT NULL REFERENCES chat_message (id) ON DELETE CASCADE,
    ref_num         INTEGER   NOT NULL,
    ref_id          TEXT      NOT NULL,
    source_id       TEXT      NOT NULL,
    title           TEXT      NOT NULL,
    created_at      TIMESTAMP NOT NULL,
    updated_at      TIMESTAMP NOT NULL,
    PRIMARY KEY (chat_message_id, ref_num)
);

CREATE TABLE IF NOT EXISTS chat_evidence_memory_item (
    id            UUID PRIMARY KEY,
    chat_id       UUID        NOT NULL REFERENCES chat (id) ON DELETE CASCADE,
    ref_id        TEXT        NOT NULL,
    provider_id   TEXT        NOT NULL,
    source_id     TEXT        NOT NULL,
    title         TEXT        NOT NULL,
    uri           TEXT,
    content       TEXT        NOT NULL,
    times_used    INTEGER     NOT NULL,
    first_seen_at TIMESTAMPTZ NOT NULL,
    last_seen_at  TIMESTAMPTZ NOT NULL,
    last_used_at  TIMESTAMPTZ NOT NULL,
    created_at    TIMESTAMPTZ NOT NULL,
    updated_at    TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS chat_evidence_memory_item_chat_ref_idx ON chat_evidence_memory_item (chat_id, ref_id);

CREATE TABLE IF NOT EXISTS llm_settings (
    tenant_id             UUID PRIMARY KEY,
    provider_id           VARCHAR(255) NOT NULL,
    url                   TEXT,
    api_key               TEXT         NOT NULL,
    model                 VARCHAR(255) NOT NULL,
    api_mode              VARCHAR(32)  NOT NULL,
    use_recommended_model BOOLEAN      NOT NULL,
    created_at            TIMESTAMP    NOT NULL,
    updated_at            TIMESTAMP    NOT NULL
);

CREATE TABLE IF NOT EXISTS llm_settings_migration_state (
    id          UUID PRIMARY KEY,
    status      VARCHAR(64) NOT NULL,
    created_at  TIMESTAMP   NOT NULL,
    modified_at TIMESTAMP   NOT NULL
);
