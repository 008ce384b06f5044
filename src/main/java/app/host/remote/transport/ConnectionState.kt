package app.host.remote.transport

/**
 * State of the relay connection.
 */
public enum class ConnectionState {
    /**
     * Constant order sets ordinal and compareTo results; reordering changes both.
     */
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    FAILED,
    REVOKED,
}
