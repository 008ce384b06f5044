package app.host.persistence

import app.host.executive.ExecutiveRecommendationRuntime
import app.shared.contracts.http.AssignmentDto
import app.shared.contracts.http.ConversationMemberDto
import app.shared.contracts.http.ExecutiveMessageProvenanceDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.ModelResponseProvenanceDto
import app.shared.contracts.http.ModelResponseStateDto
import app.shared.contracts.http.Page
import app.shared.domain.Id
import app.shared.domain.MemberKind
import java.sql.ResultSet
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class ConversationRepository(private val db: Database, private val json: Json) {

    /** Stores the generated title and clears the auto-title lease and pending retries. */
    fun finishAutoTitle(conversationId: String, title: String?): Boolean =
        db.withConnection { c ->
            val updated = c.prepareStatement(
                "UPDATE conversations SET title=?, auto_title_state='COMPLETE', auto_title_lease_owner=NULL, auto_title_lease_version=NULL, auto_title_lease_expires_at=NULL, auto_title_revision=auto_title_revision+1 " +
                    "WHERE id=? AND ${Queries.CONVERSATION_AUTO_TITLE_GENERATION_RETRY_PREDICATE}",
            ).use { st ->
                st.setString(1, title)
                // The update only lands while the retry predicate holds. The return reports
                // whether exactly one row changed.
                st.setString(2, conversationId)
                st.executeUpdate() == 1
            }
            // Pending retries are cleared even when the title update matched no row.
            c.prepareStatement(
                "DELETE FROM conversation_auto_title_retries WHERE conversation_id=?",
            ).use { statement ->
                statement.setString(1, conversationId)
                statement.executeUpdate()
            }
            updated
        }

    /** SQLite only; any outcome other than DELETED rolls the transaction back. */
    fun deleteConversation(conversationId: String, userId: String, key: String): ConversationDeleteResult {
        // Other dialects return UNAVAILABLE before opening a transaction.
        if (db.hostDialect != Dialect.SQLITE) return ConversationDeleteResult.UNAVAILABLE
        return db.transaction { connection ->
            val prior = runCatching {
                val existing = connection.prepareStatement("SELECT clock_delta_ms FROM idempotency_keys WHERE key=?").use {
                    it.setString(1, key); it.executeQuery().use { row -> if (row.next()) row.getLong(1) else null }
                }
                // A fresh key soft-deletes the row, bumps its lamport and records the key with a
                // NULL clock delta. A row already deleted, or missing, gives ALREADY.
                if (existing == null) {
                    connection.prepareStatement(
                        "UPDATE conversations SET sync_deleted=1, sync_client_id=?, sync_op_id=?, sync_lamport=sync_lamport+1 WHERE id=? AND (sync_deleted=0 OR sync_deleted IS NULL)",
                    ).use {
                        it.setString(1, userId); it.setString(2, key); it.setString(3, conversationId)
                        if (it.executeUpdate() == 1) {
                            connection.prepareStatement("INSERT INTO idempotency_keys (key, clock_delta_ms) VALUES (?, NULL)").use { insert ->
                                insert.setString(1, key); insert.executeUpdate()
                            }
                            app.host.sync.SyncEvidenceRuntime.recordDeletionChain(
                                conversationId, SYNC_CONTRACT.BUSINESS_TENANT, SYNC_CONTRACT.WORKSPACE, userId, "DELETED",
                            )
                            ConversationDeleteResult.DELETED
                        } else ConversationDeleteResult.ALREADY
                    }
                } else {
                    // A replayed key reports DELETED only while the conversation is still
                    // soft-deleted. A missing conversation reads as 0 and gives CONFLICT.
                    val state = connection.prepareStatement("SELECT sync_deleted FROM conversations WHERE id=?").use {
                        it.setString(1, conversationId); it.executeQuery().use { row -> if (row.next()) row.getInt(1) else 0 }
                    }
                    if (state == 1) ConversationDeleteResult.DELETED else ConversationDeleteResult.CONFLICT
                }
            }.getOrDefault(ConversationDeleteResult.UNAVAILABLE)
            // Only DELETED returns normally, so ALREADY, CONFLICT and UNAVAILABLE reach the caller
            // as a ConversationDeleteRollback.
            if (prior != ConversationDeleteResult.DELETED) throw ConversationDeleteRollback(prior)
            prior
        }
    }

    // ---- membership ----
    fun addMember(conversationId: String, agentId: String): Boolean = db.withConnection { c ->
        c.prepareStatement("INSERT INTO conversation_members (conversation_id, agent_id) VALUES (?, ?) ON CONFLICT DO NOTHING").use {
            // A duplicate membership is ignored and returns false.
            it.setString(1, conversationId); it.setString(2, agentId); it.executeUpdate() == 1
        }
    }
    fun removeMember(conversationId: String, agentId: String): Boolean = db.withConnection { c ->
        c.prepareStatement("DELETE FROM conversation_members WHERE conversation_id = ? AND agent_id = ?").use {
            it.setString(1, conversationId); it.setString(2, agentId); it.executeUpdate() == 1
        }
    }
    fun isMember(conversationId: String, refId: String): Boolean = db.withConnection { c -> Queries.isMember(c, conversationId, refId) }

    /**
     * Any member without an agent row is reported as HUMAN. The name falls back to the raw member
     * id when neither table has one.
     */
    fun listMembers(conversationId: String): List<ConversationMemberDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT m.agent_id, CASE WHEN a.id IS NOT NULL THEN 'AGENT' ELSE 'HUMAN' END AS kind,
                      COALESCE(a.name, h.display_name, m.agent_id) AS name, a.avatar_color AS color
               FROM conversation_members m
               LEFT JOIN agents a ON a.id = m.agent_id
               LEFT JOIN humans h ON h.id = m.agent_id
               WHERE m.conversation_id = ? ORDER BY m.added_at""",
        ).use { st ->
            st.setString(1, conversationId)
            st.executeQuery().use { rs ->
                buildList { while (rs.next()) add(ConversationMemberDto(rs.getString("agent_id"), MemberKind.valueOf(rs.getString("kind")), rs.getString("name"), rs.getString("color"))) }
            }
        }
    }

    // ---- messages ----
    /**
     * Persists a message at the requested per-conversation `seq`, or at the next free one, and
     * returns the seq used.
     */
    fun appendMessage(message: MessageDto, seq: Long, forceSystem: Boolean = false): Long = db.withConnection { c ->
        val requestedSeq = seq
        // The requested seq is advisory: advance to the next free slot unless forced.
        var nextSeq = (if (forceSystem) requestedSeq else maxOf(requestedSeq, c.nextSeq(message.conversationId))).coerceAtLeast(1) - 1
        // A missing conversation row yields a lamport base of 0. Each attempt stamps base + seq,
        // so a retry at a higher seq also raises the lamport.
        val lamport = c.prepareStatement("SELECT next_system_lamport FROM conversations WHERE id=?").use { s -> s.setString(1, message.conversationId); s.executeQuery().use { r -> if (r.next()) r.getLong(1) else 0 } }
        // Forced writes get a system client id and an op id derived from conversation and message
        // ids. Other writes use the message id as the op id.
        val (clientId, opId) = if (forceSystem) app.shared.contracts.http.SyncWireCodec.SYSTEM_CLIENT_ID to "system:conversation:${message.conversationId}:op:${message.id}" else Queries.SYNC_CLIENT_ID to message.id
        while (true) {
            val nextLamport = lamport + ++nextSeq
            runCatching { c.prepareStatement(
                """INSERT INTO messages (id, conversation_id, seq, author_id, author_kind, author_name, author_avatar_color,
                                         kind, body, mentions, attachment_ids, assignment_instruction_id, assignment_agent_id,
                                         attachments_enabled, model_id, model_name, is_local, waiting_for_user, blocked, agent_run_id, created_at,
                                         model_response_provenance, executive_provenance, sync_client_id, sync_op_id, sync_lamport) VALUES (?, ?, ?, ?, ?, ?, ?,
                        ?, ?, ?, '[]', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
                        ?, ?, ?, ?, ?)""",
                ).use { st ->
            st.setString(1, message.id)
            st.setString(2, message.conversationId)
            st.setLong(3, nextSeq)
            st.setString(4, message.authorId)
            st.setString(5, message.authorKind.name)
            st.setString(6, message.authorName)
            st.setString(7, message.authorAvatarColor)
            st.setString(8, message.kind.name)
            st.setString(9, message.body)
            st.setString(10, message.mentions.joinToString(","))
            st.setString(11, message.assignment?.instructionId)
            st.setString(12, message.assignment?.agentId)
            st.setInt(13, if (message.attachmentsEnabled) 1 else 0)
            st.setString(14, message.modelId)
            st.setString(15, message.modelName)
            st.setInt(16, if (message.isLocal == true) 1 else 0)
            st.setInt(17, if (message.waitingForUser) 1 else 0)
            st.setInt(18, if (message.blocked) 1 else 0)
            st.setString(19, message.agentRunId)
            st.setString(20, message.createdAt.toString())
            st.setString(21, message.modelResponseProvenance?.let { json.encodeToString(ModelResponseProvenanceDto.serializer(), it) })
            st.setString(22, message.executiveProvenance?.let { json.encodeToString(ExecutiveMessageProvenanceDto.serializer(), it) })
            st.setString(23, clientId)
            st.setString(24, opId)
            st.setLong(25, nextLamport)
            st.executeUpdate(); nextSeq }
                return@withConnection nextSeq
            }.getOrElse { t ->
                // Unique violation: an already stored copy wins, otherwise retry at the next seq.
                if (t !is java.sql.SQLException || t.errorCode != 2067) throw t
                    // SQL NULL never equals, so a null agentRunId matches on id alone. On a match
                    // this returns the requested seq, not the seq the stored row holds.
                    if (c.prepareStatement("SELECT 1 FROM messages WHERE id=? OR agent_run_id=?").use { p -> p.setString(1, message.id); p.setString(2, message.agentRunId); p.executeQuery().use { it.next() } }) return@withConnection requestedSeq
            }
        }
        // The loop only exits through the return above or a rethrow.
        throw IllegalStateException("unreachable")
    }

    // ---- durable coordinator idempotency ----
    fun hasIdempotencyKey(key: String): Boolean = db.withConnection { c ->
        c.prepareStatement("SELECT 1 FROM idempotency_keys WHERE key = ?").use { it.setString(1, key); it.executeQuery().use { rs -> rs.next() } }
    }
    /**
     * Null both for an absent key and for keys stored with a NULL result, such as conversation
     * delete keys.
     */
    fun idempotencyResult(key: String): String? = db.withConnection { c ->
        c.prepareStatement("SELECT result_message_id FROM idempotency_keys WHERE key = ?").use { it.setString(1, key); it.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null } }
    }
    /**
     * The upsert overwrites any earlier result for the same key.
     */
    fun recordIdempotency(key: String, resultJson: String): Unit = db.withConnection<Unit> { c ->
        c.prepareStatement("INSERT INTO idempotency_keys (key, result_message_id) VALUES (?, ?) ON CONFLICT DO UPDATE SET result_message_id = EXCLUDED.result_message_id").use {
            it.setString(1, key); it.setString(2, resultJson); it.executeUpdate()
        }
    }

    fun nextSeq(conversationId: String): Long = db.withConnection { c -> c.nextSeq(conversationId) }

    /**
     * Despite the parameter name, this returns up to limit rows with seq strictly greater than
     * beforeSeq, oldest first. Null starts from the first message.
     */
    fun listMessages(conversationId: String, limit: Int = 200, beforeSeq: Long? = null): List<MessageDto> = db.withConnection { c ->
        val sql = if (beforeSeq == null)
            "SELECT * FROM messages WHERE conversation_id = ? ORDER BY seq ASC LIMIT ?"
        else
            "SELECT * FROM messages WHERE conversation_id = ? AND seq > ? ORDER BY seq ASC LIMIT ?"
        c.prepareStatement(sql).use { st ->
            st.setString(1, conversationId)
            if (beforeSeq == null) st.setInt(2, limit) else { st.setLong(2, beforeSeq); st.setInt(3, limit) }
            st.executeQuery().use { rs -> readMessages(rs) }
        }
    }

    fun latestMessage(conversationId: String, kind: MessageKind, authorId: String): MessageDto? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM messages WHERE conversation_id = ? AND kind = ? AND (? IS NULL OR author_id = ?) ORDER BY seq DESC LIMIT 1",
        ).use { st ->
            st.setString(1, conversationId)
            st.setString(2, kind.name)
            // authorId is non-null, so the author filter always applies.
            st.setString(3, authorId)
            st.setString(4, authorId)
            st.executeQuery().use { rs -> readMessages(rs).singleOrNull() }
        }
    }

    /** Backward windows start at the newest row; null when the cursor message is unknown. */
    fun listMessagePage(conversationId: String, limit: Int, beforeMessageId: String?): Page<MessageDto>? = db.withConnection { connection ->
        val beforeSeq = beforeMessageId?.let { messageId ->
            connection.prepareStatement("SELECT seq FROM messages WHERE id = ? AND conversation_id = ?").use {
                it.setString(1, messageId); it.setString(2, conversationId); it.executeQuery().use { rows -> if (rows.next()) rows.getLong(1) else null }
            } ?: return@withConnection null
        } ?: Long.MAX_VALUE
        val sql = "SELECT * FROM messages WHERE conversation_id = ? AND seq < ? ORDER BY seq DESC LIMIT ?"
        val page = connection.prepareStatement(sql).use {
            it.setString(1, conversationId); it.setLong(2, beforeSeq); it.setInt(3, limit); it.executeQuery().use(::readMessages)
        }
        // Worked example: with seqs 1..10, limit 3 and no cursor, the page is 8, 9, 10. The cursor
        // is the id at seq 8, and the next call returns 5, 6, 7.
        val ordered = page.asReversed()
        // hasMore is true whenever the page is full, even if no older rows remain.
        Page(ordered, page.size == limit, ordered.firstOrNull()?.id)
    }

    /** Bounded history before the trigger message. */
    fun contextBefore(conversationId: String, triggerMessageId: String): List<MessageDto> = db.withConnection { connection ->
        connection.prepareStatement(CONVERSATION_CONTEXT_BEFORE_SQL).use {
            it.setString(1, conversationId); it.setString(2, triggerMessageId); it.setString(3, triggerMessageId); it.setInt(4, CONVERSATION_CONTEXT_LIMIT + 1)
            it.executeQuery().use(::readMessages)
        }
    }

    fun lastMessageSeq(conversationId: String): Long = db.withConnection { c ->
        c.prepareStatement("SELECT COALESCE(MAX(seq), 0) FROM messages WHERE conversation_id = ?").use { it.setString(1, conversationId); it.executeQuery().use { rs -> rs.next(); rs.getLong(1) } }
    }

    /** Maps a high-water mark back to the latest message at or below it. */
    fun messageIdAtSeq(conversationId: String, seq: Long): String? = db.withConnection { c ->
        c.prepareStatement("SELECT id FROM messages WHERE conversation_id = ? AND seq <= ? ORDER BY seq DESC LIMIT 1").use {
            // Negative marks are clamped to 0. Stored seqs start at 1, so 0 yields null.
            it.setString(1, conversationId); it.setLong(2, seq.coerceAtLeast(0)); it.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }
    }

    /**
     * Advances one user's read watermark and returns the unread count computed on the server.
     */
    data class MarkReadResult(
        val lastReadSeq: Long,
        val unreadCount: Int,
        val lastReadMessageId: String,
    )

    fun markRead(conversationId: String, userId: String, lastReadMessageId: String?): MarkReadResult = db.withConnection { connection ->
        val requestedSeq = lastReadMessageId?.let { messageId ->
            connection.prepareStatement("SELECT seq FROM messages WHERE id = ? AND conversation_id = ?").use {
                it.setString(1, messageId); it.setString(2, conversationId)
                // An unknown cursor does not advance the watermark.
                it.executeQuery().use { rows -> if (rows.next()) rows.getLong(1) else 0L }
            }
        }
        val lastSeq = connection.prepareStatement("SELECT COALESCE(MAX(seq), 0) FROM messages WHERE conversation_id = ?").use {
            it.setString(1, conversationId); it.executeQuery().use { rows -> rows.next(); rows.getLong(1) }
        }
        /**
         * A null cursor marks everything up to the current last seq as read. An unknown cursor
         * gives 0.
         */
        val newReadSeq = maxOf(0L, requestedSeq ?: lastSeq)
        val existing = connection.prepareStatement("SELECT last_read_seq FROM conversation_reads WHERE conversation_id = ? AND user_id = ?").use {
            it.setString(1, conversationId); it.setString(2, userId)
            it.executeQuery().use { rows -> if (rows.next()) rows.getLong(1) else null }
        }
        if (existing == null) {
            connection.prepareStatement(
                "INSERT INTO conversation_reads (conversation_id, user_id, last_read_seq, updated_at) VALUES (?, ?, ?, CURRENT_TIMESTAMP)",
            ).use {
                it.setString(1, conversationId); it.setString(2, userId); it.setLong(3, newReadSeq); it.executeUpdate()
            }
        } else if (newReadSeq > existing) {
            connection.prepareStatement(
                "UPDATE conversation_reads SET last_read_seq = ?, updated_at = CURRENT_TIMESTAMP WHERE conversation_id = ? AND user_id = ?",
            ).use {
                it.setLong(1, newReadSeq); it.setString(2, conversationId); it.setString(3, userId); it.executeUpdate()
            }
        }
        /**
         * The reported mark is the higher of the stored and requested seqs, even when no update
         * ran.
         */
        val readMark = maxOf(existing ?: 0, newReadSeq)
        /**
         * The user's own messages and ACTIVITY rows never count as unread.
         */
        val unreadCount = connection.prepareStatement(
            "SELECT COUNT(*) FROM messages WHERE conversation_id = ? AND seq > ? AND author_id <> ? AND kind <> 'ACTIVITY'",
        ).use { statement ->
            statement.setString(1, conversationId); statement.setLong(2, readMark); statement.setString(3, userId)
            statement.executeQuery().use { rows -> rows.next(); rows.getInt(1) }
        }
        /**
         * An empty conversation, or an unknown first cursor, reports seq 0 with an empty id.
         */
        if (readMark == 0L) MarkReadResult(lastReadSeq = 0, unreadCount = unreadCount, lastReadMessageId = "") else {
            val confirmedId = connection.prepareStatement("SELECT id FROM messages WHERE conversation_id = ? AND seq = ?").use {
                it.setString(1, conversationId); it.setLong(2, readMark)
                it.executeQuery().use { rows -> if (rows.next()) rows.getString(1) else null }
            } ?: ""
            MarkReadResult(lastReadSeq = readMark, unreadCount = unreadCount, lastReadMessageId = confirmedId)
        }
    }
    fun searchMessages(query: String, limit: Int = 50): List<MessageDto> = db.withConnection { c ->
        if (c.isSqlite) {
            // On SQLite the query is passed to MATCH unescaped, so full-text operators in it
            // apply. Results are ordered by seq.
            c.prepareStatement("SELECT m.* FROM message_fts f JOIN messages m ON m.rowid = f.rowid WHERE message_fts MATCH ? ORDER BY m.seq LIMIT ?").use { st ->
                st.setString(1, query); st.setInt(2, limit); st.executeQuery().use { rs -> readMessages(rs) }
            }
        } else {
            // On other dialects this is a case-insensitive substring match ordered newest first.
            // Any % or _ in the query acts as a wildcard.
            c.prepareStatement("SELECT * FROM messages WHERE body ILIKE ? ORDER BY created_at DESC LIMIT ?").use { st ->
                st.setString(1, "%$query%"); st.setInt(2, limit); st.executeQuery().use { rs -> readMessages(rs) }
            }
        }
    }

    /**
     * Prefix match on the raw body, for identifiers such as `au-msg-0009` that full-text search
     * tokenizes.
     */
            fun searchMessagesLike(needle: String, limit: Int = 50): List<MessageDto> = db.withConnection { db ->
                db.prepareStatement(
                        "SELECT * FROM messages WHERE body LIKE ? ORDER BY seq LIMIT ?",
                ).use { st -> st.setString(1, "$needle%"); st.setInt(2, limit)
                        // Any % or _ in the needle acts as a LIKE wildcard.
                        st.executeQuery().use { rs -> readMessages(rs) } }
            }

            /** Replaces a persisted message body in place; returns the number of updated rows. */
            fun updateMessageBody(messageId: String, body: String): Int = db.withConnection { db ->
                db.prepareStatement("UPDATE messages SET body = ? WHERE id = ?").use { st ->
                        st.setString(1, body); st.setString(2, messageId); st.executeUpdate() }
            }

            fun messageById(messageId: String): MessageDto? = db.withConnection { db ->
                db.prepareStatement("SELECT * FROM messages WHERE id = ?").use { st ->
                    st.setString(1, messageId); st.executeQuery().use { rs -> readMessages(rs).firstOrNull() }
                }
            }

            /** Resolves message ids only within the given conversation. */
            fun messagesByIds(conversationId: String, messageIds: List<String>): List<MessageDto> = db.withConnection { db ->
                if (messageIds.isEmpty()) emptyList() else {
                    // An empty id list returns before this, since IN () is not valid SQL.
                    val marks = messageIds.joinToString(",") { "?" }
                    db.prepareStatement("SELECT * FROM messages WHERE conversation_id = ? AND id IN ($marks)").use { st ->
                        st.setString(1, conversationId)
                        // Parameter 1 holds the conversation id, so ids bind from index 2.
                        messageIds.forEachIndexed { i, id -> st.setString(i + 2, id) }
                        st.executeQuery().use { rs -> readMessages(rs) }
                    }
                }
            }

    /**
     * Maps rows to messages. Executive bodies are re-derived from their provenance (or withheld
     * without it); on SQLite, model and executive messages get their response state attached.
     */
    private fun readMessages(rs: ResultSet): List<MessageDto> {
        val out = mutableListOf<MessageDto>()
        while (rs.next()) {
            val assignmentAgentId = rs.getString("assignment_agent_id")
            val assignmentInstructionId = rs.getString("assignment_instruction_id")
            out += MessageDto(
                id = rs.getString("id"),
                conversationId = rs.getString("conversation_id"),
                authorId = rs.getString("author_id"),
                authorKind = MemberKind.valueOf(rs.getString("author_kind")),
                authorName = rs.getString("author_name"),
                authorAvatarColor = rs.getString("author_avatar_color"),
                kind = MessageKind.valueOf(rs.getString("kind")),
                body = rs.getString("body"),
                mentions = rs.getString("mentions").split(",").filter { it.isNotBlank() },
                assignment = if (assignmentAgentId != null && assignmentInstructionId != null) AssignmentDto(assignmentAgentId, assignmentInstructionId) else null,
                attachmentsEnabled = rs.getInt("attachments_enabled") == 1,
                modelId = rs.getString("model_id"),
                modelName = rs.getString("model_name"),
                isLocal = rs.getInt("is_local") == 1,
                waitingForUser = rs.getInt("waiting_for_user") == 1,
                blocked = rs.getInt("blocked") == 1,
                agentRunId = rs.getString("agent_run_id"),
                createdAt = Instant.parse(rs.getString("created_at")),
                modelResponseProvenance = rs.getString("model_response_provenance")?.let { json.decodeFromString(ModelResponseProvenanceDto.serializer(), it) },
                executiveProvenance = rs.getString("executive_provenance")?.let { json.decodeFromString(ExecutiveMessageProvenanceDto.serializer(), it) },
            ).let { message ->
                message.executiveProvenance?.let { provenance ->
                    message.copy(
                        body = ExecutiveRecommendationRuntime(ExecutiveRepository(db))
                            .publicTextForWorkItem(provenance.join.businessTenantId, Id(provenance.workItemId)),
                    )
                } ?: if (message.kind == MessageKind.EXECUTIVE) {
                    // An EXECUTIVE message without provenance always gets this fixed text, never
                    // its stored body.
                    message.copy(body = "Executive advice withheld: HOLD_MISSING_EVIDENCE. Restore the authorised output provenance.")
                } else message
            }
        }
        // Response states are attached only on SQLite. Other dialects leave modelResponseState
        // unset.
        if (db.hostDialect != Dialect.SQLITE) return out
        // Lookups are keyed by message id, with one query per MODEL or EXECUTIVE message.
        val assistantRunIds = out.filter { it.kind == MessageKind.MODEL || it.kind == MessageKind.EXECUTIVE }.map { it.id }
        if (assistantRunIds.isEmpty()) return out
        val states = db.withConnection { connection ->
            assistantRunIds.associateWith { messageId ->
                connection.prepareStatement("SELECT state, error_code, provider, model_id, queue_phase, waiting_since_ms, cancel_reason FROM model_responses WHERE message_id = ?").use { statement ->
                    statement.setString(1, messageId)
                    statement.executeQuery().use { row ->
                        if (!row.next()) null else ModelResponseStateDto(
                            runId = messageId,
                            state = runCatching { app.shared.contracts.http.ModelResponseState.valueOf(row.getString("state")) }.getOrNull()
                                ?: app.shared.contracts.http.ModelResponseState.FAILED,
                            errorCode = row.getString("error_code"),
                            provider = row.getString("provider"),
                            modelId = row.getString("model_id"),
                            queuePhase = row.getString("queue_phase"),
                            waitingSinceMs = row.getLong("waiting_since_ms").takeIf { !row.wasNull() },
                            cancelReason = row.getString("cancel_reason"),
                        )
                    }
                }
            }
        }
        // Messages without a model_responses row get a null state.
        return out.map { message -> message.copy(modelResponseState = states[message.id]) }
    }
}
