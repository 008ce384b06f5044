package app.host.persistence

import java.sql.Connection

/** Shared statements of the conversation store. */
object Queries {
    /** The sync client id of messages this host writes itself. */
    const val SYNC_CLIENT_ID = "host-local"

    fun isMember(c: Connection, conversationId: String, refId: String): Boolean =
        c.prepareStatement("SELECT 1 FROM conversation_member WHERE conversation_id = ? AND ref_id = ?").use { ps ->
            ps.setString(1, conversationId)
            ps.setString(2, refId)
            ps.executeQuery().use { it.next() }
        }
}
