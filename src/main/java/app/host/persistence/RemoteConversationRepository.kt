/*
 * Records which account, tenant, host and workspace a conversation belongs to, with an optional
 * creation fingerprint. bind inserts that row. scope reads it back, permits compares it with an
 * expected scope, and creationMatches checks the stored fingerprint.
 */
package app.host.persistence

class RemoteConversationRepository(private val database: Database) {
    /**
     * A null createFingerprint is stored as SQL NULL. An equality test never matches NULL, so
     * creationMatches stays false for that conversation.
     */
    fun bind(conversationId: String, scope: RemoteConversationScope, createFingerprint: String? = null) = database.withConnection { connection ->
        connection.prepareStatement("""INSERT INTO remote_conversation_scope
                (conversation_id, account_id, tenant_id, host_id, workspace_id, create_fingerprint)
                VALUES (?, ?, ?, ?, ?, ?)""").use { statement ->
            statement.setString(1, conversationId)
            statement.setString(2, scope.accountId)
            statement.setString(3, scope.tenantId)
            statement.setString(4, scope.hostId)
            statement.setString(5, scope.workspaceId)
            statement.setString(6, createFingerprint)
            statement.executeUpdate()
        }
    }

    /**
     * Returns true only if the conversation's row holds exactly this fingerprint. An unbound
     * conversation gives false.
     */
    fun creationMatches(conversationId: String, fingerprint: String): Boolean = database.withConnection { connection ->
        connection.prepareStatement("SELECT 1 FROM remote_conversation_scope WHERE conversation_id = ? AND create_fingerprint = ?").use { statement ->
            statement.setString(1, conversationId)
            statement.setString(2, fingerprint)
            statement.executeQuery().use { it.next() }
        }
    }

    fun scope(conversationId: String): RemoteConversationScope? = database.withConnection { connection ->
        connection.prepareStatement("SELECT account_id, tenant_id, host_id, workspace_id FROM remote_conversation_scope WHERE conversation_id = ?").use { statement ->
            statement.setString(1, conversationId)
            statement.executeQuery().use { result ->
                if (!result.next()) {
                    null
                } else {
                    RemoteConversationScope(
                        accountId = result.getString("account_id"),
                        tenantId = result.getString("tenant_id"),
                        hostId = result.getString("host_id"),
                        workspaceId = result.getString("workspace_id")
                    )
                }
            }
        }
    }

    /**
     * An unbound conversation gives null, which never equals expected, so the result is false.
     * Otherwise the answer rests on how RemoteConversationScope defines equals.
     */
    fun permits(conversationId: String, expected: RemoteConversationScope): Boolean = scope(conversationId) == expected
}
