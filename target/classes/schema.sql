-- Host schema (SQLite), applied on every open; every statement is idempotent.
CREATE TABLE IF NOT EXISTS workspace (
    id TEXT PRIMARY KEY,
    label TEXT NOT NULL,
    root_path TEXT NOT NULL,
    created_at TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS user_profile (
    id TEXT PRIMARY KEY,
    display_name TEXT NOT NULL,
    avatar_path TEXT,
    created_at TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS conversation (
    id TEXT PRIMARY KEY,
    workspace_id TEXT NOT NULL,
    title TEXT NOT NULL,
    type TEXT NOT NULL,
    is_group INTEGER NOT NULL DEFAULT 0,
    created_at TEXT NOT NULL,
    last_activity_at TEXT NOT NULL,
    mode TEXT NOT NULL DEFAULT 'AGENT',
    quick_chat_configuration TEXT,
    quick_chat_revision INTEGER NOT NULL DEFAULT 0,
    title_origin TEXT NOT NULL DEFAULT 'DEFAULT',
    next_system_lamport INTEGER NOT NULL DEFAULT 0
);

-- id is informational; one row per (conversation, kind, ref) makes INSERT OR IGNORE skip repeats.
CREATE TABLE IF NOT EXISTS conversation_member (
    id TEXT NOT NULL,
    conversation_id TEXT NOT NULL,
    kind TEXT NOT NULL,
    ref_id TEXT NOT NULL,
    joined_at TEXT NOT NULL,
    PRIMARY KEY (conversation_id, kind, ref_id)
);

CREATE TABLE IF NOT EXISTS conversation_user_state (
    conversation_id TEXT NOT NULL,
    user_id TEXT NOT NULL,
    pinned INTEGER NOT NULL DEFAULT 0,
    muted INTEGER NOT NULL DEFAULT 0,
    archived INTEGER NOT NULL DEFAULT 0,
    last_read_message_id TEXT,
    last_read_seq INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (conversation_id, user_id)
);

CREATE TABLE IF NOT EXISTS message (
    id TEXT NOT NULL UNIQUE,
    conversation_id TEXT NOT NULL,
    seq INTEGER NOT NULL,
    author_id TEXT NOT NULL,
    author_kind TEXT NOT NULL,
    author_name TEXT NOT NULL,
    author_avatar_color TEXT,
    kind TEXT NOT NULL,
    body TEXT NOT NULL,
    mentions TEXT NOT NULL DEFAULT '',
    attachment_ids TEXT NOT NULL DEFAULT '[]',
    assignment_instruction_id TEXT,
    assignment_agent_id TEXT,
    attachments_enabled INTEGER NOT NULL DEFAULT 0,
    model_id TEXT,
    model_name TEXT,
    is_local INTEGER NOT NULL DEFAULT 0,
    waiting_for_user INTEGER NOT NULL DEFAULT 0,
    blocked INTEGER NOT NULL DEFAULT 0,
    agent_run_id TEXT UNIQUE,
    created_at TEXT NOT NULL,
    model_response_provenance TEXT,
    executive_provenance TEXT,
    sync_client_id TEXT,
    sync_op_id TEXT,
    sync_lamport INTEGER,
    UNIQUE (conversation_id, seq)
);

CREATE VIRTUAL TABLE IF NOT EXISTS message_fts USING fts5(body, message_id UNINDEXED, conversation_id UNINDEXED);

CREATE TRIGGER IF NOT EXISTS message_fts_insert AFTER INSERT ON message BEGIN
    INSERT INTO message_fts(body, message_id, conversation_id) VALUES (new.body, new.id, new.conversation_id);
END;

CREATE TRIGGER IF NOT EXISTS message_fts_update AFTER UPDATE OF body ON message BEGIN
    UPDATE message_fts SET body = new.body WHERE message_id = new.id;
END;

CREATE TRIGGER IF NOT EXISTS message_fts_delete AFTER DELETE ON message BEGIN
    DELETE FROM message_fts WHERE message_id = old.id;
END;

CREATE TABLE IF NOT EXISTS idempotency (
    key TEXT PRIMARY KEY,
    result TEXT,
    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS agent_definition (
    id TEXT PRIMARY KEY,
    name TEXT NOT NULL,
    role TEXT,
    persona TEXT,
    avatar_color TEXT,
    presence TEXT NOT NULL DEFAULT 'ONLINE',
    is_local INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS agent_model (
    agent_definition_id TEXT NOT NULL,
    model_id TEXT NOT NULL,
    model_name TEXT NOT NULL,
    PRIMARY KEY (agent_definition_id, model_id)
);

CREATE TABLE IF NOT EXISTS executive_chat_join (
    conversation_id TEXT PRIMARY KEY,
    id TEXT NOT NULL UNIQUE,
    join_key TEXT NOT NULL UNIQUE,
    request_fingerprint TEXT NOT NULL,
    payload TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS executive_chat_authorization (
    run_id TEXT NOT NULL,
    join_id TEXT NOT NULL,
    payload TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS quick_chat_run (
    id TEXT PRIMARY KEY,
    conversation_id TEXT NOT NULL,
    start_key TEXT NOT NULL UNIQUE,
    trigger_message_id TEXT NOT NULL,
    response_message_id TEXT NOT NULL,
    status TEXT NOT NULL,
    run_json TEXT NOT NULL,
    partial_body TEXT NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS agent_run (
    id TEXT PRIMARY KEY,
    conversation_id TEXT NOT NULL,
    status TEXT NOT NULL,
    start_idempotency_key TEXT
);

CREATE TABLE IF NOT EXISTS conversation_deletion (
    idempotency_key TEXT PRIMARY KEY,
    conversation_id TEXT NOT NULL,
    deleted_by TEXT NOT NULL,
    deleted_at TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS conversation_run_key_tombstone (
    runtime_kind TEXT NOT NULL,
    start_key TEXT,
    conversation_id TEXT NOT NULL,
    deleted_at TEXT NOT NULL,
    PRIMARY KEY (runtime_kind, start_key)
);

CREATE TABLE IF NOT EXISTS remote_conversation_scope (
    conversation_id TEXT PRIMARY KEY,
    account_id TEXT NOT NULL,
    tenant_id TEXT NOT NULL,
    host_id TEXT NOT NULL,
    workspace_id TEXT NOT NULL,
    create_fingerprint TEXT
);

CREATE TABLE IF NOT EXISTS attachment (
    id TEXT PRIMARY KEY,
    conversation_id TEXT NOT NULL,
    message_id TEXT,
    state TEXT NOT NULL,
    name TEXT NOT NULL,
    mime_type TEXT NOT NULL,
    size_bytes INTEGER NOT NULL,
    sha256 TEXT,
    data BLOB,
    created_at TEXT NOT NULL
);

-- Governed records that keep a conversation from being deleted.
CREATE TABLE IF NOT EXISTS instruction (id TEXT PRIMARY KEY, conversation_id TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS session (id TEXT PRIMARY KEY, conversation_id TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS coordination_message (id TEXT PRIMARY KEY, conversation_id TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS consolidated_result (id TEXT PRIMARY KEY, conversation_id TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS activity_item (id TEXT PRIMARY KEY, conversation_id TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS context_manifest (id TEXT PRIMARY KEY, conversation_id TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS coordination_turn_participant (id TEXT PRIMARY KEY, conversation_id TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS model_assignment (id TEXT PRIMARY KEY, conversation_id TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS scope_claim (id TEXT PRIMARY KEY, agent_run_id TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS tool_execution (id TEXT PRIMARY KEY, agent_run_id TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS context_usage (id TEXT PRIMARY KEY, agent_run_id TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS mt_record (id TEXT PRIMARY KEY, related_conversation_ids TEXT NOT NULL DEFAULT '[]');

-- Seed agents, so the agent jobs run from the start.
INSERT OR IGNORE INTO agent_definition (id, name, role, persona, avatar_color, presence, is_local) VALUES
    ('agent-assistant', 'Assistant', 'General assistant', 'Helpful and concise', '#4F7DF3', 'ONLINE', 0),
    ('agent-researcher', 'Researcher', 'Research', 'Thorough and careful', '#2FA36B', 'ONLINE', 0);
INSERT OR IGNORE INTO agent_model (agent_definition_id, model_id, model_name) VALUES
    ('agent-assistant', 'general-chat', 'General Chat'),
    ('agent-researcher', 'general-chat', 'General Chat');

-- Executive tables
CREATE TABLE IF NOT EXISTS executive_instance (
    executive_id TEXT PRIMARY KEY,
    status TEXT NOT NULL,
    updated_at TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS executive_work_item (
    id TEXT PRIMARY KEY,
    tenant_id TEXT NOT NULL,
    executive_id TEXT NOT NULL REFERENCES executive_instance(executive_id),
    status TEXT NOT NULL,
    work_json TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS executive_advisory_objective (
    id TEXT PRIMARY KEY,
    work_item_id TEXT NOT NULL UNIQUE REFERENCES executive_work_item(id),
    join_id TEXT NOT NULL,
    conversation_id TEXT NOT NULL,
    tenant_id TEXT NOT NULL,
    status TEXT NOT NULL,
    started_at TEXT NOT NULL,
    finished_at TEXT
);
CREATE TABLE IF NOT EXISTS executive_receipt (
    work_item_id TEXT NOT NULL REFERENCES executive_work_item(id),
    sequence INTEGER NOT NULL,
    outcome TEXT NOT NULL,
    model_id TEXT NOT NULL,
    operation_kind TEXT,
    content TEXT NOT NULL,
    effort_count INTEGER,
    model_metrics_confidence REAL,
    directness_score INTEGER,
    created_at TEXT NOT NULL,
    PRIMARY KEY (work_item_id, sequence)
);
