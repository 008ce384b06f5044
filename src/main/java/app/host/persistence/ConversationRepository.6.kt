package app.host.persistence

import java.sql.Connection
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Conversation-title bookkeeping, conversation deletion and agent membership
// operations. Members used here but declared elsewhere in this class:
//   private fun conversationExistsTx(connection: Connection, conversationId: String): Boolean
//   private fun agentExistsTx(connection: Connection, agentId: String): Boolean
//   private fun setNullableString(statement: PreparedStatement, index: Int, value: String?)
public class ConversationRepository {

    private fun autoTitlePending(conversationId: String, cx: Connection): Boolean =
        cx.prepareStatement("SELECT 1 FROM conversation WHERE id = ? AND title_origin = 'DEFAULT'")
            .use { it.setString(1, conversationId); it.executeQuery().use { rs -> rs.next() } }

    /**
     * Conditional update works as a compare-and-set: only one caller can move a row from DEFAULT
     * to GENERATING and get true.
     */
    private fun claimAutoTitle(conversationId: String, cx: Connection): Boolean =
        cx.prepareStatement("UPDATE conversation SET title_origin = 'GENERATING' WHERE id = ? AND title_origin = 'DEFAULT'")
            .use { it.setString(1, conversationId); it.executeUpdate() == 1 }

    /**
     * Moves every row still GENERATING to FALLBACK, whichever conversation it belongs to, and
     * returns how many rows changed.
     */
    private fun recoverUnfinishedAutoTitles(cx: Connection): Int =
        cx.createStatement().use {
            it.executeUpdate("UPDATE conversation SET title_origin = 'FALLBACK' WHERE title_origin = 'GENERATING'")
        }

    /**
     * Applies only while the row is still GENERATING, so a result arriving after recovery or a
     * second finish returns false. A null title keeps the stored title and marks it FALLBACK.
     */
    private fun finishAutoTitle(title: String?, conversationId: String, cx: Connection): Boolean =
        cx.prepareStatement("UPDATE conversation SET title = COALESCE(?, title), title_origin = ? WHERE id = ? AND title_origin = 'GENERATING'").use {
            setNullableString(it, 1, title)
            it.setString(2, if (title == null) "FALLBACK" else "AUTOMATIC")
            it.setString(3, conversationId)
            it.executeUpdate() == 1
        }

    private fun deleteConversation(conversationId: String, key: String, userId: String, cx: Connection): ConversationDeleteResult {
        // The idempotency key is checked before existence, so repeating a finished delete returns
        // REPLAYED even though the conversation is gone. The same key with another conversation or
        // user returns CONFLICT.
        cx.prepareStatement("SELECT conversation_id, deleted_by FROM conversation_deletion WHERE idempotency_key = ?")
            .use { p ->
                p.setString(1, key)
                p.executeQuery().use { rs ->
                    if (rs.next()) return if (rs.getString(1) == conversationId && rs.getString(2) == userId) ConversationDeleteResult.REPLAYED else ConversationDeleteResult.CONFLICT
                }
            }
        if (!conversationExistsTx(cx, conversationId)) return ConversationDeleteResult.NOT_FOUND
        val isMember = cx.prepareStatement("SELECT 1 FROM conversation_member WHERE conversation_id = ? AND kind = 'USER' AND ref_id = ?")
            .use { p -> p.setString(1, conversationId); p.setString(2, userId); p.executeQuery().use { rs -> rs.next() } }
        // A caller who is not a USER member gets the same result as for a missing conversation.
        if (!isMember) return ConversationDeleteResult.NOT_FOUND
        // Any status other than the four terminal ones counts as an active run and blocks
        // deletion.
        listOf("quick_chat_run", "agent_run").forEach { table ->
            if (cx.prepareStatement("SELECT 1 FROM $table WHERE conversation_id = ? AND status NOT IN ('COMPLETED','FAILED','CANCELLED','INTERRUPTED') LIMIT 1")
                    .use { p -> p.setString(1, conversationId); p.executeQuery().use { rs -> rs.next() } }
            ) return ConversationDeleteResult.ACTIVE_RUN
        }
        listOf("instruction", "session", "coordination_message", "consolidated_result", "activity_item", "context_manifest", "coordination_turn_participant", "executive_chat_join").forEach { table ->
            if (cx.prepareStatement("SELECT 1 FROM $table WHERE conversation_id = ? LIMIT 1")
                    .use { p -> p.setString(1, conversationId); p.executeQuery().use { rs -> rs.next() } }
            ) return ConversationDeleteResult.GOVERNED_REFERENCE
        }
        val protectedRunExists = cx.prepareStatement(
            """
            SELECT 1 FROM agent_run r WHERE r.conversation_id = ? AND (
                    EXISTS(SELECT 1 FROM scope_claim s WHERE s.agent_run_id = r.id) OR
                    EXISTS(SELECT 1 FROM tool_execution t WHERE t.agent_run_id = r.id) OR
                    EXISTS(SELECT 1 FROM context_usage u WHERE u.agent_run_id = r.id)
                ) LIMIT 1
            """.trimIndent()
        ).use { p -> p.setString(1, conversationId); p.executeQuery().use { rs -> rs.next() } }
        if (protectedRunExists) return ConversationDeleteResult.GOVERNED_REFERENCE
        val memoryReference = cx.prepareStatement(
            """
            SELECT 1 FROM mt_record
                   WHERE EXISTS(SELECT 1 FROM json_each(related_conversation_ids) WHERE value = ?) LIMIT 1
            """.trimIndent()
        ).use { p -> p.setString(1, conversationId); p.executeQuery().use { rs -> rs.next() } }
        if (memoryReference) return ConversationDeleteResult.GOVERNED_REFERENCE
        // Runs before the message rows are deleted, because the subquery finds message ids through
        // the message table.
        val priorKeys = cx.prepareStatement(
            """
            SELECT key, result FROM idempotency
                   WHERE json_extract(result, '$.conversationId') = ?
                      OR json_extract(result, '$.messageId') IN (SELECT id FROM message WHERE conversation_id = ?)
            """.trimIndent()
        ).use { p ->
            p.setString(1, conversationId); p.setString(2, conversationId)
            p.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
        }
        val tombstone = buildJsonObject {
            put("conversationId", conversationId)
            put("deleted", true)
        }.toString()
        // Each matching idempotency result is replaced by the tombstone rather than deleted, so
        // its key stays recorded.
        cx.prepareStatement("UPDATE idempotency SET result = ? WHERE key = ?").use { p ->
            priorKeys.forEach {
                p.setString(1, tombstone); p.setString(2, it); p.addBatch()
            }
            p.executeBatch()
        }
        val deletedAt = Clock.System.now().toString()
        // Reads start keys from the run tables, so it must run before those rows are deleted.
        // INSERT OR IGNORE keeps any tombstone row that already exists.
        listOf(
            Triple("quick_chat_run", "start_key", "MODEL"),
            Triple("agent_run", "start_idempotency_key", "AGENT")
        ).forEach { (table, keyColumn, runtimeKind) ->
            cx.prepareStatement("INSERT OR IGNORE INTO conversation_run_key_tombstone(runtime_kind,start_key,conversation_id,deleted_at) SELECT ?, $keyColumn, conversation_id, ? FROM $table WHERE conversation_id = ?").use { p ->
                p.setString(1, runtimeKind); p.setString(2, deletedAt); p.setString(3, conversationId); p.executeUpdate()
            }
        }
        // Remove dependent rows before the conversation row itself.
        listOf(
            "message_fts",
            "attachment",
            "model_assignment",
            "quick_chat_run",
            "agent_run",
            "conversation_member",
            "conversation_user_state",
            "message"
        ).forEach { table ->
            cx.prepareStatement("DELETE FROM $table WHERE conversation_id = ?")
                .use { p -> p.setString(1, conversationId); p.executeUpdate() }
        }
        // Throws IllegalStateException unless exactly one conversation row was removed.
        check(cx.prepareStatement("DELETE FROM conversation WHERE id = ?").use { p -> p.setString(1, conversationId); p.executeUpdate() } == 1)
        // Written last. This is the row the key lookup at the top finds on a repeat.
        cx.prepareStatement("INSERT INTO conversation_deletion(conversation_id,idempotency_key,deleted_by,deleted_at) VALUES(?,?,?,?)")
            .use { p -> p.setString(1, conversationId); p.setString(2, key); p.setString(3, userId); p.setString(4, deletedAt); p.executeUpdate() }
        return ConversationDeleteResult.DELETED
    }

    private fun addMember(conversationId: String, agentId: String, cx: Connection): Boolean {
        if (!conversationExistsTx(cx, conversationId)) return false
        if (!agentExistsTx(cx, agentId)) return false
        val now = Clock.System.now()
        // A fresh id is generated on each call. A row skipped by INSERT OR IGNORE returns false.
        return cx.prepareStatement(
            "INSERT OR IGNORE INTO conversation_member(id, conversation_id, kind, ref_id, joined_at) VALUES(?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "m-" + UUID.randomUUID())
            ps.setString(2, conversationId); ps.setString(3, "AGENT")
            ps.setString(4, agentId); ps.setString(5, now.toString())
            ps.executeUpdate() > 0
        }
    }

    /**
     * Removes only AGENT rows, so a USER member with the same ref_id stays.
     */
    private fun removeMember(conversationId: String, agentId: String, cx: Connection): Boolean =
        cx.prepareStatement(
            "DELETE FROM conversation_member WHERE conversation_id = ? AND ref_id = ? AND kind = 'AGENT'",
        ).use { ps ->
            ps.setString(1, conversationId); ps.setString(2, agentId)
            ps.executeUpdate() > 0
        }

}
