package app.host.persistence

import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.ModelResponseStateDto
import app.shared.contracts.http.Page
import app.shared.contracts.http.QuickChatRunDto
import kotlinx.serialization.json.Json

class ConversationRepository(
    private val json: Json,
) {
    /**
     * COALESCE turns an empty conversation into 0, so callers never see NULL.
     */
    private fun lastMessageSeqWork(conversationId: String, c: java.sql.Connection): Long =
        c.prepareStatement("SELECT COALESCE(MAX(seq), 0) FROM message WHERE conversation_id = ?").use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else 0L }
        }

    /**
     * Returns null when no message has this seq, for example seq 0.
     */
    private fun messageIdAtSeqWork(conversationId: String, seq: Long, c: java.sql.Connection): String? =
        c.prepareStatement("SELECT id FROM message WHERE conversation_id = ? AND seq = ?").use { ps ->
            ps.setString(1, conversationId)
            ps.setLong(2, seq)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString("id") else null }
        }

    private fun markReadWork(
        lastReadMessageId: String?,
        repository: ConversationRepository,
        conversationId: String,
        userId: String,
        c: java.sql.Connection,
    ): MarkReadResult {
        // A null id marks everything read up to the newest message. An empty conversation gives
        // seq 0.
        val targetSeq = if (lastReadMessageId != null) {
            c.prepareStatement("SELECT seq FROM message WHERE id = ? AND conversation_id = ?").use { ps ->
                ps.setString(1, lastReadMessageId)
                ps.setString(2, conversationId)
                ps.executeQuery().use { rs ->
                    require(rs.next()) { "read message does not belong to this conversation" }
                    rs.getLong("seq")
                }
            }
        } else {
            repository.lastMessageSeqTx(c, conversationId)
        }
        repository.ensureUserState(c, conversationId, userId)
        // The read marker only moves forward: with last_read_seq 10 stored and targetSeq 7, both
        // columns keep their stored values. At equal seq the id is rewritten with the id at that
        // same seq.
        c.prepareStatement(
            "UPDATE conversation_user_state SET last_read_seq = CASE WHEN last_read_seq > ? THEN last_read_seq ELSE ? END, last_read_message_id = CASE WHEN last_read_seq > ? THEN last_read_message_id ELSE ? END WHERE conversation_id = ? AND user_id = ?",
        ).use { ps ->
            ps.setLong(1, targetSeq)
            ps.setLong(2, targetSeq)
            ps.setLong(3, targetSeq)
            ps.setString(4, repository.messageIdAtSeqTx(c, conversationId, targetSeq))
            ps.setString(5, conversationId)
            ps.setString(6, userId)
            ps.executeUpdate()
        }
        // This is read back rather than reusing targetSeq, because the update may have kept a
        // newer stored marker.
        val effectiveSeq = c.prepareStatement("SELECT last_read_seq FROM conversation_user_state WHERE conversation_id = ? AND user_id = ?").use { ps ->
            ps.setString(1, conversationId)
            ps.setString(2, userId)
            ps.executeQuery().use { rs ->
                check(rs.next()) { "conversation read state is unavailable" }
                rs.getLong("last_read_seq")
            }
        }
        // Example: effective seq 7 with messages 1..10 gives 3 unread.
        val unreadCount = c.prepareStatement("SELECT COUNT(*) FROM message WHERE conversation_id = ? AND seq > ?").use { ps ->
            ps.setString(1, conversationId)
            ps.setLong(2, effectiveSeq)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
        // When the effective seq is 0, no message sits there, so the returned id is null.
        return MarkReadResult(unreadCount, repository.messageIdAtSeqTx(c, conversationId, effectiveSeq))
    }

    private fun searchMessagesWork(
        query: String,
        limit: Int,
        repository: ConversationRepository,
        c: java.sql.Connection,
    ): List<MessageDto> =
        c.prepareStatement(
            "SELECT m.* FROM message_fts f JOIN message m ON m.id = f.message_id WHERE message_fts MATCH ? ORDER BY m.seq DESC LIMIT ?",
        ).use { ps ->
            ps.setString(1, query)
            ps.setInt(2, limit)
            ps.executeQuery().use { rs -> repository.readMessages(rs) }
        }

    private fun searchMessagesLikeWork(
        needle: String,
        limit: Int,
        repository: ConversationRepository,
        c: java.sql.Connection,
    ): List<MessageDto> =
        c.prepareStatement("SELECT m.* FROM message m WHERE m.body LIKE ? ORDER BY m.seq DESC LIMIT ?").use { ps ->
            ps.setString(1, "%$needle%")
            ps.setInt(2, limit)
            ps.executeQuery().use { rs -> repository.readMessages(rs) }
        }

    private fun updateMessageBodyWork(body: String, messageId: String, c: java.sql.Connection): Int {
        c.prepareStatement("UPDATE message SET body = ? WHERE id = ?").use { ps ->
            ps.setString(1, body)
            ps.setString(2, messageId)
            ps.executeUpdate()
        }
        // Only the index row count is returned, not the message row count.
        return c.prepareStatement("UPDATE message_fts SET body = ? WHERE message_id = ?").use { ps ->
            ps.setString(1, body)
            ps.setString(2, messageId)
            ps.executeUpdate()
        }
    }

    private fun messageByIdWork(
        messageId: String,
        repository: ConversationRepository,
        c: java.sql.Connection,
    ): MessageDto? =
        c.prepareStatement("SELECT * FROM message WHERE id = ?").use { ps ->
            ps.setString(1, messageId)
            ps.executeQuery().use { rs -> repository.readMessages(rs).firstOrNull() }
        }

    private fun messagesByIdsWork(
        messageIds: List<String>,
        conversationId: String,
        repository: ConversationRepository,
        connection: java.sql.Connection,
    ): List<MessageDto> {
        // Keeps the IN list between 1 and 32 placeholders.
        require(messageIds.size in 1..32) { "select 1 to 32 messages" }
        val placeholders = messageIds.joinToString(",") { "?" }
        return connection.prepareStatement(
            "SELECT * FROM message WHERE conversation_id = ? AND id IN ($placeholders) ORDER BY seq",
        ).use { statement ->
            statement.setString(1, conversationId)
            // Parameter 1 is conversationId, so ids start at index 2. Ids outside the conversation
            // are dropped, and rows come back in seq order, not input order.
            messageIds.forEachIndexed { index, id -> statement.setString(index + 2, id) }
            statement.executeQuery().use { rs -> repository.readMessages(rs) }
        }
    }

    // Looks up run states in batches of 200 ids so each IN list stays bounded.
    private fun readMessagesWork(modelIds: List<String>, repository: ConversationRepository, connection: java.sql.Connection): Map<String, ModelResponseStateDto> {
        val result = linkedMapOf<String, ModelResponseStateDto>()
        modelIds.chunked(200).forEach { ids ->
            connection.prepareStatement("SELECT response_message_id, run_json FROM quick_chat_run WHERE response_message_id IN (${ids.joinToString(",") { "?" }})").use { statement ->
                ids.forEachIndexed { index, id -> statement.setString(index + 1, id) }
                statement.executeQuery().use { rows ->
                    while (rows.next()) {
                        val run = repository.json.decodeFromString(QuickChatRunDto.serializer(), rows.getString("run_json"))
                        // Only status, chunkSeq, failureReason and usage are kept from the run.
                        // Ids with no run row are absent from the map.
                        result[rows.getString("response_message_id")] = ModelResponseStateDto(run.status, run.chunkSeq, run.failureReason, run.usage)
                    }
                }
            }
        }
        return result
    }

    data class CustomerInboxPage(val page: Page<ConversationDto>, val revision: String) {
        /**
         * Example: revision "r5" and id "c9" give "r5:c9".
         */
        fun cursorAfter(id: String): String = "$revision:$id"
    }

    class InboxChanged : IllegalStateException("Conversation inbox changed; refresh its first page")

    companion object
}
