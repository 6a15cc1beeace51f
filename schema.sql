CREATE TABLE IF NOT EXISTS focs_request_history (
    history_id BIGSERIAL PRIMARY KEY,
    plugin_data TEXT
);
