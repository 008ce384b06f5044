package app.host.persistence

/** The customer account, tenant, host and workspace a remote conversation belongs to. */
data class RemoteConversationScope(
    val accountId: String,
    val tenantId: String,
    val hostId: String,
    val workspaceId: String,
)
