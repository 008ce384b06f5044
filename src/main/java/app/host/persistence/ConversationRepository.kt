/*
 * Stores and reads conversations, their members, per-user state and messages over JDBC, and
 * returns them as the HTTP contract DTOs. Most public methods borrow a connection from db and hand
 * it to a private helper that takes a Connection. Those helpers share the row mappers
 * readMessages, memberSummaries and computeModelState. Several paths branch on the host dialect:
 * deletion, response-state attachment and executive joins in detail views apply only on SQLite,
 * and full-text search uses message_fts there. Per-conversation seq numbers order messages and
 * drive unread counts, paging and read watermarks, while idempotency rows keyed by caller keys
 * make creation and deletion replayable.
 */
package app.host.persistence

import app.host.executive.ExecutiveRecommendationRuntime
import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.AssignmentDto
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.ConversationMemberDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.ExecutionStateDto
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.ExecutiveMessageProvenanceDto
import app.shared.contracts.http.MemberSummaryDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.ModelResponseProvenanceDto
import app.shared.contracts.http.ModelResponseStateDto
import app.shared.contracts.http.ModelStateDto
import app.shared.contracts.http.Page
import app.shared.contracts.http.PresenceDto
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.QuickChatSettingsDto
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.domain.Id
import app.shared.domain.MemberKind
import java.security.MessageDigest
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Caches no rows between calls, so every method reads or writes through db. The executive join
 * repository, built on the same db, supplies executive admissions for member details and for
 * conversation detail.
 */
class ConversationRepository(private val db: Database) {
    /**
     * One Json configuration both encodes and decodes every JSON column here: provenance,
     * quick-chat configuration, executive join payloads and run_json. Values written by
     * appendMessage or createConversationTx are read back with this same instance.
     */
    private val json = Json { configureJson(this) }
    /**
     * Read by memberDetail to check an executive member against its stored admission, and by
     * conversationDetailRows to attach executiveJoin on SQLite.
     */
    private val executiveJoins = ExecutiveChatJoinRepository(db)

    companion object {
        // Returned by workspaceId() when the workspace table has no rows. Otherwise the lowest id
        // by sort order is used.
        const val DEFAULT_WORKSPACE_ID = "ws-local"
        // contextBefore binds this value plus one, so it returns up to 65 earlier messages.
        private const val CONVERSATION_CONTEXT_LIMIT = 64
        // Parameters: conversation id, trigger id, trigger id, limit; the newest rows before the trigger, oldest first.
        private const val CONVERSATION_CONTEXT_BEFORE_SQL =
            "SELECT * FROM (SELECT * FROM message WHERE conversation_id = ? AND seq < (SELECT seq FROM message WHERE id = ?) " +
                "AND id <> ? ORDER BY seq DESC LIMIT ?) ORDER BY seq"
    }

    /**
     * runInConnection only invokes the block and never hands it the transaction's Connection.
     * Repository calls made inside the block therefore obtain their own connections from db.
     */
    fun <T> transaction(block: () -> T): T = db.transaction { connection ->
        runInConnection(block, connection)
    }

    /**
     * Null when no conversation row has this id.
     */
    fun conversationWorkspaceId(id: String): String? = db.withConnection { connection ->
        workspaceIdOfConversation(id, connection)
    }

    /**
     * INSERT OR IGNORE returns 1 when the workspace row was created and 0 when the id already
     * existed. In the second case the stored label and root path are left unchanged.
     */
    fun ensureWorkspace(id: String, label: String, rootPath: String): Int = db.withConnection { c ->
        insertWorkspace(id, label, rootPath, c)
    }

    /**
     * Creates the profile row only when absent. It also adds the user as a USER member of every
     * conversation that exists at call time; conversations created later are not covered by this
     * call.
     */
    fun ensureUser(id: String, displayName: String) { db.withConnection { c -> ensureUserRows(id, displayName, c) } }

    // --- read ---

    fun workspaceId(): String = db.withConnection { c -> firstWorkspaceId(c) }

    /**
     * Sorted by agent name. The LEFT JOIN on agent_model yields one entry per model row, and an
     * agent without a model row gets null model fields.
     */
    fun listAgents(): List<AgentSummaryDto> = db.withConnection { c -> agentSummaries(c) }

    fun agentExists(agentId: String): Boolean = db.withConnection { c -> agentExistsTx(c, agentId) }

    /**
     * Loads the whole agent list and filters in memory, so it returns the first matching entry in
     * name order. When an agent has several model rows, the first joined row wins.
     */
    fun agentById(agentId: String): AgentSummaryDto? =
        listAgents().firstOrNull { it.id == agentId }

    // --- commands ---

    fun createConversation(
        idempotencyKey: String,
        type: ConversationType,
        title: String?,
        memberAgentIds: List<String>,
        userId: String,
        mode: ConversationMode = ConversationMode.AGENT,
        quickChatConfiguration: QuickChatConfigurationDto? = null,
        requestFingerprint: String? = null,
        onCreated: (String) -> Unit = { ignoreCreated(it) },
    ): String = db.withConnection { c ->
        createConversationTx(title, mode, type, memberAgentIds, userId, onCreated, idempotencyKey, requestFingerprint, quickChatConfiguration, c)
    }

    /**
     * Picks a fixed label for each conversation type. createConversationTx uses it only outside
     * quick-chat mode and only when the caller's title is null or blank.
     */
    private fun defaultTitle(type: ConversationType, memberAgentIds: List<String>): String = when (type) {
        ConversationType.ONE_TO_ONE -> "Agent Chat"
        ConversationType.GROUP -> "Group Chat"
        ConversationType.PROJECT_ROOM -> "Project Room"
    }

    /**
     * True only when a conversation row with this exact id exists.
     */
    fun conversationExists(conversationId: String): Boolean = db.withConnection { c ->
        conversationExistsRow(conversationId, c)
    }

    // --- conversation list ---

    fun listConversations(userId: String, includeArchived: Boolean = false, pinnedOnly: Boolean = false, query: String? = null): List<ConversationDto> =
        db.withConnection { c -> conversationListRows(userId, includeArchived, pinnedOnly, query, c) }

    /**
     * Runs inside one db.transaction, so the scan that hashes the whole inbox and the re-read of
     * the selected rows share a connection. Returns null when the cursor's conversation id is not
     * in the inbox. Throws InboxChanged when the cursor's revision no longer matches.
     */
    fun listCustomerInboxPage(
        userId: String,
        scope: RemoteConversationScope,
        limit: Int,
        cursor: String?,
    ): CustomerInboxPage? = db.transaction { c -> customerInboxPageRows(cursor, limit, userId, scope, c) }

    /**
     * Parameters are bound in the order the filters are appended: userId first, then the title
     * pattern when present, then each id. Changing one side without the other shifts every later
     * index. Members are loaded afterwards in one batched query and merged into each row.
     */
    private fun conversationRows(c: Connection, userId: String, includeArchived: Boolean, pinnedOnly: Boolean, titleQuery: String?, ids: List<String>? = null): List<ConversationDto> {
        // Correlated subquery that picks the id of the highest-seq message in each conversation,
        // which feeds the preview join. T-SQL has no LIMIT, so it uses TOP (1); every other
        // dialect uses LIMIT 1.
        val latestMessageId = if (db.hostDialect == Dialect.HOSTED_TSQL) {
            """SELECT TOP (1) m2.id FROM message m2 WHERE m2.conversation_id = c.id ORDER BY m2.seq DESC"""
        } else {
            """SELECT m2.id FROM message m2 WHERE m2.conversation_id = c.id ORDER BY m2.seq DESC LIMIT 1"""
        }
        // Unread counts messages whose seq is above the user's last_read_seq, and a missing state
        // row counts as 0, so every message is unread. WHERE 1=1 lets each optional filter start
        // with AND.
        val sql = buildString {
            append(
                """
                SELECT c.id, c.workspace_id, c.title, c.type, c.is_group, c.last_activity_at, c.mode,
                       s.pinned, s.muted, s.archived, s.last_read_seq,
                       (SELECT COUNT(*) FROM message m WHERE m.conversation_id = c.id AND m.seq > COALESCE(s.last_read_seq, 0)) AS unread,
                       lm.body AS last_body, lm.seq AS last_seq, lm.created_at AS last_at
                  FROM conversation c
                  LEFT JOIN conversation_user_state s ON s.conversation_id = c.id AND s.user_id = ?
                  LEFT JOIN message lm ON lm.id = ($latestMessageId)
                 WHERE 1=1
                """.trimIndent()
            )
            // COALESCE treats conversations without a state row for this user as not archived, so
            // they stay listed.
            if (!includeArchived) append(" AND COALESCE(s.archived, 0) = 0")
            // Without a state row pinned is treated as 0, so such conversations are dropped when
            // only pinned ones are requested.
            if (pinnedOnly) append(" AND COALESCE(s.pinned, 0) = 1")
            // The query is wrapped in % on both sides. A % or _ inside titleQuery is not escaped,
            // so it acts as a LIKE wildcard.
            if (!titleQuery.isNullOrBlank()) append(" AND c.title LIKE ?")
            // One placeholder per id. customerInboxPageRows calls this only with a non-empty list.
            if (ids != null) append(" AND c.id IN (" + ids.joinToString(",") { "?" } + ")")
            // Pinned conversations come first, then the most recently active. When two rows have
            // equal activity times, their order is left to the database.
            append(" ORDER BY s.pinned DESC, c.last_activity_at DESC")
        }
        val rows = c.prepareStatement(sql).use { ps ->
            var i = 1
            ps.setString(i++, userId)
            // Bound only under the same isNullOrBlank test that added the LIKE clause. A blank
            // query therefore adds neither the clause nor the parameter.
            if (!titleQuery.isNullOrBlank()) ps.setString(i++, "%$titleQuery%")
            if (ids != null) ids.forEach { ps.setString(i++, it) }
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // agentCount, members and modelState are placeholders here and are filled
                        // in after the member batch query. executionState is always IDLE in list
                        // rows.
                        add(ConversationDto(
                            id = rs.getString("id"),
                            workspaceId = rs.getString("workspace_id"),
                            title = rs.getString("title"),
                            type = ConversationType.valueOf(rs.getString("type")),
                            isGroup = rs.getInt("is_group") == 1,
                            lastActivityAt = Instant.parse(rs.getString("last_activity_at")),
                            pinned = rs.getInt("pinned") == 1,
                            muted = rs.getInt("muted") == 1,
                            archived = rs.getInt("archived") == 1,
                            unreadCount = rs.getInt("unread"),
                            lastMessagePreview = rs.getString("last_body")?.let { preview(it) },
                            lastMessageAt = rs.getString("last_at")?.let { Instant.parse(it) },
                            agentCount = 0,
                            members = emptyList(),
                            executionState = ExecutionStateDto.IDLE,
                            modelState = ModelStateDto.UNKNOWN,
                            mode = ConversationMode.valueOf(rs.getString("mode")),
                        ))
                    }
                }
            }
        }
        // A single member lookup covers every listed conversation, batched by 200 ids. A
        // conversation with no member rows gets an empty list.
        val membersByConversation = memberSummaries(c, rows.map { it.id })
        return rows.map { conversation ->
            val members = membersByConversation[conversation.id].orEmpty()
            // Only AGENT members that are not OFFLINE are counted. Example: members USER, AGENT
            // ONLINE and AGENT OFFLINE give agentCount 1, while modelState still considers both
            // agents.
            conversation.copy(
                agentCount = members.count { it.kind == MemberKind.AGENT && it.presence != PresenceDto.OFFLINE },
                members = members,
                modelState = computeModelState(members),
            )
        }
    }

    // --- conversation detail ---

    fun getConversation(conversationId: String, userId: String): ConversationDetailDto? =
        db.withConnection { c -> conversationDetailRows(conversationId, userId, c) }

    /**
     * Optimistic update that returns true only when the conversation is in QUICK_CHAT mode and its
     * stored revision equals expectedRevision. Each success raises the revision by one, so a retry
     * with the old revision returns false.
     */
    fun updateQuickChatSettings(
        conversationId: String,
        expectedRevision: Long,
        configuration: QuickChatConfigurationDto,
        title: String? = null,
    ): Boolean = db.withConnection { c ->
        c.writeQuickChatSettings(
            conversationId,
            expectedRevision,
            configuration,
            title,
        )
    }

    /**
     * Returns false when the conversation does not exist. Otherwise it applies the title and
     * per-user flag changes in one manual transaction and returns true.
     */
    fun updateConversation(conversationId: String, userId: String, req: UpdateConversationRequest): Boolean = db.withConnection { c ->
        writeConversationUpdate(conversationId, req, userId, c)
    }

    // --- generated title ---

    // whether this conversation is still waiting for its generated title
    fun autoTitlePending(conversationId: String): Boolean = db.withConnection { c ->
        autoTitlePending(conversationId, c)
    }

    /**
     * Moves title_origin from DEFAULT to GENERATING in one conditional UPDATE. Only the caller
     * whose update changes the row gets true, so at most one generator proceeds per conversation.
     */
    fun claimAutoTitle(conversationId: String): Boolean = db.withConnection { c ->
        claimAutoTitle(conversationId, c)
    }

    /**
     * Turns every conversation still marked GENERATING into FALLBACK and returns how many rows
     * changed. After this, finishAutoTitle no longer matches those rows.
     */
    fun recoverUnfinishedAutoTitles(): Int = db.withConnection { c ->
        recoverUnfinishedAutoTitles(c)
    }

    /** Stores the generated title (see the Connection form below). */
    fun finishAutoTitle(conversationId: String, title: String?): Boolean =
        db.withConnection { c -> finishAutoTitle(title, conversationId, c) }

    /** SQLite only; all deletion steps run in one transaction. */
    fun deleteConversation(conversationId: String, userId: String, key: String): ConversationDeleteResult {
        // Any dialect other than SQLite gets UNAVAILABLE before a connection is opened.
        if (db.hostDialect != Dialect.SQLITE) return ConversationDeleteResult.UNAVAILABLE
        // Checks, tombstones, row deletions and the deletion record either all commit together or
        // none do.
        return db.transaction { connection -> deleteConversation(conversationId, key, userId, connection) }
    }

    // ---- membership ----
    fun addMember(conversationId: String, agentId: String): Boolean = db.withConnection { c -> addMember(conversationId, agentId, c) }
    /**
     * Deletes only AGENT membership rows. It returns false when no such row existed for this
     * conversation and agent.
     */
    fun removeMember(conversationId: String, agentId: String): Boolean = db.withConnection { c -> removeMember(conversationId, agentId, c) }
    fun isMember(conversationId: String, refId: String): Boolean = db.withConnection { c -> Queries.isMember(c, conversationId, refId) }

    /**
     * Members come in joined_at order, and each gets an id of the form mem-<position> that is
     * computed at read time.
     */
    fun listMembers(conversationId: String): List<ConversationMemberDto> = db.withConnection { c -> memberDetail(c, conversationId) }

    // ---- messages ----
    /**
     * Persists a message at the requested per-conversation `seq`, or at the next free one, and
     * returns the seq used.
     */
    fun appendMessage(message: MessageDto, seq: Long, forceSystem: Boolean = false): Long = db.withConnection { c ->
        val requestedSeq = seq
        // The requested seq is advisory: advance to the next free slot unless forced.
        var nextSeq = (if (forceSystem) requestedSeq else maxOf(requestedSeq, c.nextSeq(message.conversationId))).coerceAtLeast(1) - 1
        // A missing conversation row reads as 0. The stored sync_lamport is this value plus the
        // seq chosen for the attempt. Example: the value is 10 and the insert lands at seq 5, so
        // sync_lamport is 15. The start value above sits one below the first candidate because the
        // loop pre-increments. Example: requested 3 with nextSeq 7, not forced, tries 7 first;
        // forced with requested 0 is coerced to 1 and tries 1.
        val lamport = c.prepareStatement("SELECT next_system_lamport FROM conversation WHERE id=?").use { s -> s.setString(1, message.conversationId); s.executeQuery().use { r -> if (r.next()) r.getLong(1) else 0 } }
        // Forced system messages take the system client id and an op id built from the
        // conversation and message ids. All other messages use the shared sync client id and take
        // the message id as their op id.
        val (clientId, opId) = if (forceSystem) app.shared.contracts.http.SyncWireCodec.SYSTEM_CLIENT_ID to "system:conversation:${message.conversationId}:op:${message.id}" else Queries.SYNC_CLIENT_ID to message.id
        // Each pass tries one seq. The loop ends only by returning, either after a successful
        // insert or on a duplicate, or by rethrowing any other failure.
        while (true) {
            // Recomputed on every retry, so each attempted seq carries its own lamport value.
            val nextLamport = lamport + ++nextSeq
            runCatching { c.prepareStatement(
                """INSERT INTO message (id, conversation_id, seq, author_id, author_kind, author_name, author_avatar_color,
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
            // Mentions are stored comma-joined. readMessages splits on commas and drops blank
            // parts, so an empty list stores an empty string and reads back as empty.
            st.setString(10, message.mentions.joinToString(","))
            st.setString(11, message.assignment?.instructionId)
            st.setString(12, message.assignment?.agentId)
            st.setInt(13, if (message.attachmentsEnabled) 1 else 0)
            st.setString(14, message.modelId)
            st.setString(15, message.modelName)
            // A null isLocal is stored as 0, the same as false.
            st.setInt(16, if (message.isLocal == true) 1 else 0)
            st.setInt(17, if (message.waitingForUser) 1 else 0)
            st.setInt(18, if (message.blocked) 1 else 0)
            st.setString(19, message.agentRunId)
            // Stored as the ISO text from Instant.toString. readMessages parses it back with
            // Instant.parse.
            st.setString(20, message.createdAt.toString())
            st.setString(21, message.modelResponseProvenance?.let { json.encodeToString(ModelResponseProvenanceDto.serializer(), it) })
            st.setString(22, message.executiveProvenance?.let { json.encodeToString(ExecutiveMessageProvenanceDto.serializer(), it) })
            st.setString(23, clientId)
            st.setString(24, opId)
            st.setLong(25, nextLamport)
            st.executeUpdate(); nextSeq }
                // Returns the seq actually written, which can be higher than the one the caller
                // asked for.
                return@withConnection nextSeq
            }.getOrElse { t ->
                // Unique violation: an already stored copy wins, otherwise retry at the next seq.
                if (t !is org.sqlite.SQLiteException || t.resultCode.code != 2067) throw t
                    // Any error other than this SQLite constraint code is rethrown. On a duplicate
                    // whose message id, or non-null agent run id, is already stored, the method
                    // returns the caller's requested seq rather than the stored one. A NULL
                    // agent_run_id never matches in SQL, so only the id test applies then.
                    // Otherwise the loop tries the next seq.
                    if (c.prepareStatement("SELECT 1 FROM message WHERE id=? OR agent_run_id=?").use { p -> p.setString(1, message.id); p.setString(2, message.agentRunId); p.executeQuery().use { it.next() } }) return@withConnection requestedSeq
            }
        }
        throw IllegalStateException("unreachable")
    }

    // ---- durable coordinator idempotency ----
    fun hasIdempotencyKey(key: String): Boolean = db.withConnection { c ->
        c.prepareStatement("SELECT 1 FROM idempotency WHERE key = ?").use { it.setString(1, key); it.executeQuery().use { rs -> rs.next() } }
    }
    /**
     * Null both for an absent key and for keys stored with a NULL result.
     */
    fun idempotencyResult(key: String): String? = db.withConnection { c ->
        c.prepareStatement("SELECT result FROM idempotency WHERE key = ?").use { it.setString(1, key); it.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null } }
    }
    /**
     * Upsert: an existing key has its result replaced by resultJson instead of failing.
     */
    fun recordIdempotency(key: String, resultJson: String): Unit = db.withConnection<Unit> { c ->
        c.prepareStatement("INSERT INTO idempotency (key, result) VALUES (?, ?) ON CONFLICT DO UPDATE SET result = EXCLUDED.result").use {
            it.setString(1, key); it.setString(2, resultJson); it.executeUpdate()
        }
    }

    /**
     * Delegates to the Connection extension of the same name on a fresh connection.
     */
    fun nextSeq(conversationId: String): Long = db.withConnection { c -> c.nextSeq(conversationId) }

    /**
     * Returns up to limit rows with seq strictly greater than afterSeq, oldest first. Null starts
     * from the first message.
     */
    fun listMessages(conversationId: String, limit: Int = 200, afterSeq: Long? = null): List<MessageDto> = db.withConnection { c ->
        val sql = if (afterSeq == null)
            "SELECT * FROM message WHERE conversation_id = ? ORDER BY seq ASC LIMIT ?"
        else
            "SELECT * FROM message WHERE conversation_id = ? AND seq > ? ORDER BY seq ASC LIMIT ?"
        c.prepareStatement(sql).use { st ->
            st.setString(1, conversationId)
            // The limit moves from parameter 2 to parameter 3 when afterSeq is present, matching
            // the two SQL texts above.
            if (afterSeq == null) st.setInt(2, limit) else { st.setLong(2, afterSeq); st.setInt(3, limit) }
            st.executeQuery().use { rs -> readMessages(rs) }
        }
    }

    /**
     * authorId is non-nullable here, so the IS NULL test never holds and rows are always filtered
     * by this author. Only the highest-seq match is returned.
     */
    fun latestMessage(conversationId: String, kind: MessageKind, authorId: String): MessageDto? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM message WHERE conversation_id = ? AND kind = ? AND (? IS NULL OR author_id = ?) ORDER BY seq DESC LIMIT 1",
        ).use { st ->
            st.setString(1, conversationId)
            st.setString(2, kind.name)
            st.setString(3, authorId)
            st.setString(4, authorId)
            // The query has LIMIT 1, so singleOrNull sees at most one row.
            st.executeQuery().use { rs -> readMessages(rs).singleOrNull() }
        }
    }

    /** Backward windows start at the newest row; null when the cursor message is unknown. */
    fun listMessagePage(conversationId: String, limit: Int, beforeMessageId: String?): Page<MessageDto>? = db.withConnection { connection ->
        val beforeSeq = beforeMessageId?.let { messageId ->
            connection.prepareStatement("SELECT seq FROM message WHERE id = ? AND conversation_id = ?").use {
                // The cursor message must belong to this conversation. If it does not, the whole
                // call returns null rather than an empty page.
                it.setString(1, messageId); it.setString(2, conversationId); it.executeQuery().use { rows -> if (rows.next()) rows.getLong(1) else null }
            } ?: return@withConnection null
        } ?: Long.MAX_VALUE
        // Descending order takes the newest rows below the bound. Example: seqs 1 to 10, limit 4,
        // no cursor fetches 10, 9, 8, 7.
        val sql = "SELECT * FROM message WHERE conversation_id = ? AND seq < ? ORDER BY seq DESC LIMIT ?"
        val page = connection.prepareStatement(sql).use {
            it.setString(1, conversationId); it.setLong(2, beforeSeq); it.setInt(3, limit); it.executeQuery().use(::readMessages)
        }
        // Reversed to oldest first, so the example page reads 7, 8, 9, 10.
        val ordered = page.asReversed()
        // The flag is true whenever the page is full, even if exactly limit rows remained. The
        // cursor is the oldest id on the page, and passing it back fetches 6, 5, 4, 3 in the
        // example.
        Page(ordered, page.size == limit, ordered.firstOrNull()?.id)
    }

    /** Bounded history before the trigger message. */
    fun contextBefore(conversationId: String, triggerMessageId: String): List<MessageDto> = db.withConnection { connection ->
        connection.prepareStatement(CONVERSATION_CONTEXT_BEFORE_SQL).use {
            // The trigger id is bound twice: once to find its seq and once to exclude the trigger
            // itself. An unknown trigger makes the seq subquery NULL, which matches nothing, so
            // the result is empty.
            it.setString(1, conversationId); it.setString(2, triggerMessageId); it.setString(3, triggerMessageId); it.setInt(4, CONVERSATION_CONTEXT_LIMIT + 1)
            // The inner query takes the newest rows before the trigger; the outer ORDER BY seq
            // returns them oldest first.
            it.executeQuery().use(::readMessages)
        }
    }

    /**
     * Returns 0 for a conversation with no messages.
     */
    fun lastMessageSeq(conversationId: String): Long = db.withConnection { c ->
        c.prepareStatement("SELECT COALESCE(MAX(seq), 0) FROM message WHERE conversation_id = ?").use { it.setString(1, conversationId); it.executeQuery().use { rs -> rs.next(); rs.getLong(1) } }
    }

    /** Maps a high-water mark back to the latest message at or below it. */
    fun messageIdAtSeq(conversationId: String, seq: Long): String? = db.withConnection { c ->
        c.prepareStatement("SELECT id FROM message WHERE conversation_id = ? AND seq <= ? ORDER BY seq DESC LIMIT 1").use {
            // A negative seq is treated as 0. appendMessage never writes a seq below 1, so seq 0
            // returns null.
            it.setString(1, conversationId); it.setLong(2, seq.coerceAtLeast(0)); it.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }
    }

    /**
     * Advances one user's read watermark and returns the unread count computed on the server.
     */
    fun markRead(conversationId: String, userId: String, lastReadMessageId: String?): MarkReadResult = db.withConnection { connection ->
        markReadWork(lastReadMessageId, conversationId, userId, connection)
    }
    /**
     * Searches every conversation, with no conversation filter in either branch.
     */
    fun searchMessages(query: String, limit: Int = 50): List<MessageDto> = db.withConnection { c ->
        if (c.isSqlite) {
            // On SQLite the query is passed to MATCH unescaped, so full-text operators in it
            // apply. Results are ordered newest seq first.
            searchMessagesWork(query, limit, c)
        } else {
            // Outside SQLite the body is matched with ILIKE, and results are ordered by
            // created_at, newest first, instead of by seq.
            c.prepareStatement("SELECT * FROM message WHERE body ILIKE ? ORDER BY created_at DESC LIMIT ?").use { st ->
                st.setString(1, "%$query%"); st.setInt(2, limit); st.executeQuery().use { rs -> readMessages(rs) }
            }
        }
    }

    /**
     * Substring match on the raw body, for identifiers such as `au-msg-0009` that full-text search
     * tokenizes.
     */
    fun searchMessagesLike(needle: String, limit: Int = 50): List<MessageDto> = db.withConnection { c ->
        searchMessagesLikeWork(needle, limit, c)
    }

    /** Replaces a persisted message body in place; returns the number of updated index rows. */
    fun updateMessageBody(messageId: String, body: String): Int = db.withConnection { c ->
        updateMessageBodyWork(body, messageId, c)
    }

    /**
     * Looks the message up by id in any conversation. Returns null when the id is not stored.
     */
    fun messageById(messageId: String): MessageDto? = db.withConnection { c ->
        messageByIdWork(messageId, c)
    }

    /** Resolves message ids only within the given conversation. */
    fun messagesByIds(conversationId: String, messageIds: List<String>): List<MessageDto> = db.withConnection { c ->
        messagesByIdsWork(messageIds, conversationId, c)
    }

    /**
     * Maps rows to messages. Executive bodies are re-derived from their provenance (or withheld
     * without it); on SQLite, model and executive messages get their response state attached.
     */
    private fun readMessages(rs: ResultSet): List<MessageDto> {
        // Reads every remaining row of the result set into messages. It then replaces executive
        // bodies and, on SQLite only, attaches response states in a second pass.
        val out = mutableListOf<MessageDto>()
        while (rs.next()) {
            // Both assignment columns must be non-null for an AssignmentDto to be built. If either
            // one is missing, assignment is null.
            val assignmentAgentId = rs.getString("assignment_agent_id")
            val assignmentInstructionId = rs.getString("assignment_instruction_id")
            // A message with executive provenance never shows its stored body. For each such row a
            // new ExecutiveRecommendationRuntime looks up the public text by the join's business
            // tenant and work item id, and that text replaces the body.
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
                    // An EXECUTIVE message without provenance gets this fixed notice in place of
                    // its stored body. Any other message keeps its body as stored.
                    message.copy(body = "Executive advice withheld: HOLD_MISSING_EVIDENCE. Restore the authorised output provenance.")
                } else message
            }
        }
        // Messages read on other dialects never carry a modelResponseState.
        if (db.hostDialect != Dialect.SQLITE) return out
        // Lookups are keyed by response message id, for MODEL and EXECUTIVE messages.
        val responseMessageIds = out.filter { it.kind == MessageKind.MODEL || it.kind == MessageKind.EXECUTIVE }.map { it.id }
        // Skips the run lookup when the rows hold no MODEL or EXECUTIVE messages.
        if (responseMessageIds.isEmpty()) return out
        // States are read on a connection from db.withConnection, separate from the one behind rs.
        // They are then matched to messages by id.
        val states = db.withConnection { connection -> modelResponseStates(responseMessageIds, connection) }
        // Messages without a quick_chat_run row get a null state.
        return out.map { message -> message.copy(modelResponseState = states[message.id]) }
    }
    /**
     * Groups member summaries by conversation id, in joined_at order. Conversations without
     * members are absent from the map, and callers read them with orEmpty.
     */
    private fun memberSummaries(c: Connection, ids: List<String>): Map<String, List<MemberSummaryDto>> {
        val result = mutableMapOf<String, MutableList<MemberSummaryDto>>()
        // IN lists are capped at 200 placeholders per query. Results from all batches accumulate
        // in the same map.
        for (batch in ids.chunked(200)) {
            val ph = batch.joinToString(",") { "?" }
            c.prepareStatement(
                """
                SELECT cm.conversation_id, cm.kind, cm.ref_id,
                       a.id AS agent_id, a.name AS agent_name, a.avatar_color, a.role,
                       a.is_local, a.presence, ej.payload AS executive_join
                  FROM conversation_member cm
                  LEFT JOIN agent_definition a ON cm.kind = 'AGENT' AND a.id = cm.ref_id
                  LEFT JOIN executive_chat_join ej ON cm.kind = 'EXECUTIVE' AND ej.conversation_id = cm.conversation_id
                 WHERE cm.conversation_id IN ($ph)
                 ORDER BY cm.conversation_id, cm.joined_at
                """.trimIndent(),
            ).use { ps ->
                batch.forEachIndexed { i, cid -> ps.setString(i + 1, cid) }
                ps.executeQuery().use { rs ->
                    while (rs.next()) {
                        // The LEFT JOINs attach agent columns only to AGENT rows and the executive
                        // join payload only to EXECUTIVE rows. For every other kind those columns
                        // are null.
                        val cid = rs.getString("conversation_id")
                        val kind = MemberKind.valueOf(rs.getString("kind"))
                        val refId = rs.getString("ref_id")
                        val summary = when (kind) {
                            MemberKind.AGENT -> {
                                // An agent member whose definition row is gone still appears: its
                                // name falls back to the ref id, isLocal is true and presence is
                                // OFFLINE.
                                val hasDefinition = rs.getString("agent_id") != null
                                MemberSummaryDto(
                                    id = refId,
                                    kind = MemberKind.AGENT,
                                    name = rs.getString("agent_name") ?: refId,
                                    avatarColor = rs.getString("avatar_color"),
                                    role = rs.getString("role"),
                                    isLocal = !hasDefinition || rs.getInt("is_local") == 1,
                                    presence = if (hasDefinition) PresenceDto.valueOf(rs.getString("presence")) else PresenceDto.OFFLINE,
                                )
                            }

                            // An executive member requires a stored join payload whose executiveId
                            // equals the member's ref id. checkNotNull or check throws
                            // IllegalStateException otherwise, which fails the whole listing.
                            MemberKind.EXECUTIVE -> json.decodeFromString(
                                ExecutiveChatJoinDto.serializer(),
                                checkNotNull(rs.getString("executive_join")),
                            ).also { join ->
                                check(join.executiveId == refId) {
                                    "Executive membership does not match its persisted admission"
                                }
                            }.let { join ->
                                MemberSummaryDto(
                                    id = refId,
                                    kind = MemberKind.EXECUTIVE,
                                    name = join.executiveName,
                                    role = join.executiveTitle,
                                )
                            }

                            // MODEL members are reported with kind USER and the fixed name "You",
                            // the same as real user members.
                            MemberKind.USER, MemberKind.MODEL -> MemberSummaryDto(
                                id = refId,
                                kind = MemberKind.USER,
                                name = "You",
                                isLocal = true,
                                presence = PresenceDto.ONLINE,
                            )
                        }
                        // Each row is appended under its conversation id, keeping the query's
                        // joined_at order.
                        result.getOrPut(cid) { mutableListOf() }.add(summary)
                    }
                }
            }
        }
        return result
    }

    /**
     * Issues one extra joined_at query per member, plus an agent or executive lookup. The
     * mem-<index> ids follow the joined_at order of memberRows, so they shift when earlier members
     * are removed.
     */
    private fun memberDetail(c: Connection, conversationId: String): List<ConversationMemberDto> =
        memberRows(c, conversationId).mapIndexed { i, (kind, refId) ->
            val joinedAt = Instant.parse(
                c.prepareStatement("SELECT joined_at FROM conversation_member WHERE conversation_id = ? AND ref_id = ?")
                    .use { ps ->
                        ps.setString(1, conversationId)
                        ps.setString(2, refId)
                        // A missing row falls back to the current time, which Instant.parse then
                        // reads back.
                        ps.executeQuery().use { rs -> if (rs.next()) rs.getString("joined_at") else Clock.System.now().toString() }
                    },
            )
            when (kind) {
                MemberKind.AGENT -> {
                    // An unknown agent keeps the ref id as its name, isLocal true and presence
                    // OFFLINE, matching memberSummaries.
                    val agent = agentByIdTx(c, refId)
                    ConversationMemberDto(
                        id = "mem-$i",
                        conversationId = conversationId,
                        kind = MemberKind.AGENT,
                        refId = refId,
                        name = agent?.name ?: refId,
                        avatarColor = agent?.avatarColor,
                        role = agent?.role,
                        persona = agent?.persona,
                        modelId = agent?.modelId,
                        modelName = agent?.modelName,
                        isLocal = agent?.isLocal ?: true,
                        presence = agent?.presence ?: PresenceDto.OFFLINE,
                        joinedAt = joinedAt,
                    )
                }

                MemberKind.EXECUTIVE -> {
                    // The executive admission must exist and name this executive, or
                    // IllegalStateException is thrown, as in memberSummaries.
                    val join = checkNotNull(executiveJoins.get(conversationId))
                    check(join.executiveId == refId) {
                        "Executive membership does not match its persisted admission"
                    }
                    ConversationMemberDto(
                        id = "mem-$i",
                        conversationId = conversationId,
                        kind = MemberKind.EXECUTIVE,
                        refId = refId,
                        name = join.executiveName,
                        role = join.executiveTitle,
                        joinedAt = joinedAt,
                    )
                }

                // MODEL members are shown as the local user, the same as in memberSummaries.
                MemberKind.USER, MemberKind.MODEL -> ConversationMemberDto(
                    id = "mem-$i",
                    conversationId = conversationId,
                    kind = MemberKind.USER,
                    refId = refId,
                    name = "You",
                    avatarColor = null,
                    role = null,
                    persona = null,
                    modelId = null,
                    modelName = null,
                    isLocal = true,
                    presence = PresenceDto.ONLINE,
                    joinedAt = joinedAt,
                )
            }
        }

    /**
     * Ordered by joined_at, which sets both the order and the index-based ids in memberDetail.
     */
    private fun memberRows(c: Connection, conversationId: String): List<Pair<MemberKind, String>> =
        c.prepareStatement("SELECT kind, ref_id FROM conversation_member WHERE conversation_id = ? ORDER BY joined_at")
            .use { ps ->
                ps.setString(1, conversationId)
                ps.executeQuery().use { rs ->
                    buildList { while (rs.next()) add(MemberKind.valueOf(rs.getString("kind")) to rs.getString("ref_id")) }
                }
            }

    /**
     * Returns null when the user has no state row for the conversation. Callers then treat every
     * flag as false and the read seq as 0.
     */
    private fun userState(c: Connection, conversationId: String, userId: String): UserState? =
        c.prepareStatement(
            "SELECT pinned, muted, archived, last_read_message_id, last_read_seq FROM conversation_user_state WHERE conversation_id = ? AND user_id = ?",
        ).use { ps ->
            ps.setString(1, conversationId)
            ps.setString(2, userId)
            ps.executeQuery().use { rs ->
                if (rs.next()) UserState(
                    pinned = rs.getInt("pinned") == 1,
                    muted = rs.getInt("muted") == 1,
                    archived = rs.getInt("archived") == 1,
                    lastReadMessageId = rs.getString("last_read_message_id"),
                    lastReadSeq = rs.getInt("last_read_seq"),
                ) else null
            }
        }

    /**
     * Creates a row with every flag off and read seq 0 only when none exists. patchState and the
     * read-watermark update depend on this, because their UPDATEs change nothing without a row.
     */
    private fun ensureUserState(c: Connection, conversationId: String, userId: String) {
        c.prepareStatement(
            "INSERT OR IGNORE INTO conversation_user_state(conversation_id, user_id, pinned, muted, archived, last_read_message_id, last_read_seq) VALUES(?,?,0,0,0,NULL,0)",
        ).use {
            it.setString(1, conversationId)
            it.setString(2, userId)
            it.executeUpdate()
        }
    }

    /**
     * The column name is spliced into the SQL text. writeConversationUpdate only passes the fixed
     * names pinned, muted and archived.
     */
    private fun patchState(c: Connection, conversationId: String, userId: String, column: String, value: Int) {
        c.prepareStatement("UPDATE conversation_user_state SET $column = ? WHERE conversation_id = ? AND user_id = ?")
            .use {
                it.setInt(1, value)
                it.setString(2, conversationId)
                it.setString(3, userId)
                it.executeUpdate()
            }
    }

    /**
     * Each call generates a fresh m- prefixed id. INSERT OR IGNORE leaves the existing row in
     * place when the insert conflicts.
     */
    private fun addMemberTx(c: Connection, conversationId: String, kind: MemberKind, refId: String, now: Instant) {
        c.prepareStatement(
            "INSERT OR IGNORE INTO conversation_member(id, conversation_id, kind, ref_id, joined_at) VALUES(?,?,?,?,?)",
        ).use {
            it.setString(1, "m-${UUID.randomUUID()}")
            it.setString(2, conversationId)
            it.setString(3, kind.name)
            it.setString(4, refId)
            it.setString(5, now.toString())
            it.executeUpdate()
        }
    }

    private fun conversationExistsTx(c: Connection, conversationId: String): Boolean =
        c.prepareStatement("SELECT 1 FROM conversation WHERE id = ?").use {
            it.setString(1, conversationId)
            it.executeQuery().use { rs -> rs.next() }
        }

    /**
     * True only when an agent definition row with this id exists.
     */
    private fun agentExistsTx(c: Connection, agentId: String): Boolean =
        c.prepareStatement("SELECT 1 FROM agent_definition WHERE id = ?").use {
            it.setString(1, agentId)
            it.executeQuery().use { rs -> rs.next() }
        }

    /**
     * Returns the first joined row, so when several agent_model rows exist only one model is
     * reported. Returns null for an unknown agent.
     */
    private fun agentByIdTx(c: Connection, agentId: String): AgentSummaryDto? =
        c.prepareStatement(
            "SELECT a.id, a.name, a.role, a.persona, a.avatar_color, a.presence, a.is_local, m.model_id, m.model_name FROM agent_definition a LEFT JOIN agent_model m ON m.agent_definition_id = a.id WHERE a.id = ?",
        ).use { ps ->
            ps.setString(1, agentId)
            ps.executeQuery().use { rs ->
                if (rs.next()) AgentSummaryDto(
                    id = rs.getString("id"),
                    name = rs.getString("name"),
                    role = rs.getString("role"),
                    persona = rs.getString("persona"),
                    avatarColor = rs.getString("avatar_color"),
                    presence = PresenceDto.valueOf(rs.getString("presence")),
                    modelId = rs.getString("model_id"),
                    modelName = rs.getString("model_name"),
                    isLocal = rs.getInt("is_local") == 1,
                ) else null
            }
        }

    /**
     * Returns 0 when the conversation has no messages, so read state for an empty conversation
     * stays at 0.
     */
    private fun lastMessageSeqTx(c: Connection, conversationId: String): Long =
        c.prepareStatement("SELECT COALESCE(MAX(seq), 0) FROM message WHERE conversation_id = ?").use {
            it.setString(1, conversationId)
            it.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else 0L }
        }

    /**
     * Requires an exact seq match, unlike messageIdAtSeq, which falls back to the latest message
     * at or below the seq. For seq 0 it returns null.
     */
    private fun messageIdAtSeqTx(c: Connection, conversationId: String, seq: Long): String? =
        c.prepareStatement("SELECT id FROM message WHERE conversation_id = ? AND seq = ?").use { ps ->
            ps.setString(1, conversationId)
            ps.setLong(2, seq)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString("id") else null }
        }

    // LOCAL or CLOUD when every agent runs the same way, MIXED otherwise, UNKNOWN without agents.
    private fun computeModelState(members: List<MemberSummaryDto>): ModelStateDto {
        // Non-agent members are ignored. Example: one local and one cloud agent give MIXED, two
        // local agents give LOCAL, and a user-only conversation gives UNKNOWN.
        val runtimes = members
            .filter { it.kind == MemberKind.AGENT }
            .map { if (it.isLocal) ModelStateDto.LOCAL else ModelStateDto.CLOUD }
        return if (runtimes.isEmpty()) {
            ModelStateDto.UNKNOWN
        } else if (runtimes.all { it == ModelStateDto.LOCAL }) {
            ModelStateDto.LOCAL
        } else {
            if (runtimes.all { it == ModelStateDto.CLOUD }) ModelStateDto.CLOUD else ModelStateDto.MIXED
        }
    }

    /**
     * Binds SQL NULL with VARCHAR type when value is null. Statements that test the same parameter
     * with IS NULL or COALESCE use it.
     */
    @Throws(SQLException::class)
    private fun setNullableString(ps: PreparedStatement, index: Int, value: String?) {
        if (value == null) {
            ps.setNull(index, Types.VARCHAR)
        } else {
            ps.setString(index, value)
        }
    }

    /**
     * Example: "line one\nline two" becomes "line one line two". Bodies longer than 120 characters
     * are cut at character 120.
     */
    private fun preview(body: String): String = body.replace("\n", " ").take(120)

    private fun <T> runInConnection(block: () -> T, connection: Connection): T = block()

    /**
     * Null when the conversation is unknown.
     */
    private fun workspaceIdOfConversation(id: String, c: Connection): String? =
        c.prepareStatement("SELECT workspace_id FROM conversation WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }

    /**
     * created_at is the current time, written only when the row is actually inserted.
     */
    private fun insertWorkspace(id: String, label: String, rootPath: String, c: Connection): Int =
        c.prepareStatement(
            "INSERT OR IGNORE INTO workspace(id, label, root_path, created_at) VALUES(?,?,?,?)",
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, label)
            ps.setString(3, rootPath)
            ps.setString(4, Clock.System.now().toString())
            ps.executeUpdate()
        }

    private fun ensureUserRows(id: String, displayName: String, c: Connection) {
        c.prepareStatement(
            "INSERT OR IGNORE INTO user_profile(id, display_name, avatar_path, created_at) VALUES(?,?,NULL,?)",
        ).use { ps ->
            ps.setString(1, id)
            // created_at is set only on first insert. Calling again with a new displayName leaves
            // the stored name unchanged.
            ps.setString(2, displayName)
            ps.setString(3, Clock.System.now().toString())
            ps.executeUpdate()
        }
        // Adds the user as a member of every existing conversation.
        c.prepareStatement(
            "INSERT OR IGNORE INTO conversation_member(id, conversation_id, kind, ref_id, joined_at) " +
                "SELECT 'u-'|| ?, c.id, 'USER', ?, ? FROM conversation c",
        ).use { ps ->
            ps.setString(1, id)
            // The membership id is u- followed by the user id, so it is identical across
            // conversations. Every row inserted by this statement gets the same joined_at.
            ps.setString(2, id)
            ps.setString(3, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * Returns the lowest workspace id by sort order, or the default id when the table is empty.
     */
    private fun firstWorkspaceId(c: Connection): String =
        c.createStatement().executeQuery("SELECT id FROM workspace ORDER BY id").use { rs ->
            if (rs.next()) rs.getString("id") else DEFAULT_WORKSPACE_ID
        }

    /**
     * Unlike agentByIdTx, this returns every joined agent and model row, sorted by agent name.
     */
    private fun agentSummaries(c: Connection): List<AgentSummaryDto> =
        c.prepareStatement(
            "SELECT a.id, a.name, a.role, a.persona, a.avatar_color, a.presence, a.is_local,\n" +
                "       m.model_id, m.model_name\n" +
                "  FROM agent_definition a\n" +
                "  LEFT JOIN agent_model m ON m.agent_definition_id = a.id\n" +
                " ORDER BY a.name",
        ).executeQuery().use { rs ->
            val out = mutableListOf<AgentSummaryDto>()
            while (rs.next()) {
                out += AgentSummaryDto(
                    rs.getString("id"),
                    rs.getString("name"),
                    rs.getString("role"),
                    rs.getString("persona"),
                    rs.getString("avatar_color"),
                    PresenceDto.valueOf(rs.getString("presence")),
                    rs.getString("model_id"),
                    rs.getString("model_name"),
                    rs.getInt("is_local") == 1,
                )
            }
            out
        }

    /**
     * Default onCreated callback; it does nothing.
     */
    private fun ignoreCreated(conversationId: String) {}

    /**
     * The idempotency lookup runs before autoCommit is turned off. Then the conversation row, its
     * members and the idempotency record are written and committed together. The onCreated
     * callback runs inside that transaction, just before commit.
     */
    private fun createConversationTx(
        title: String?,
        mode: ConversationMode,
        type: ConversationType,
        memberAgentIds: List<String>,
        userId: String,
        onCreated: (String) -> Unit,
        idempotencyKey: String,
        requestFingerprint: String?,
        quickChatConfiguration: QuickChatConfigurationDto?,
        c: Connection,
    ): String {
        // A repeated request with the same key returns the conversation created the first time.
        c.prepareStatement("SELECT result FROM idempotency WHERE key = ?").use { ps ->
            ps.setString(1, idempotencyKey)
            ps.executeQuery().use { rs ->
                if (rs.next()) {
                    // The stored result is a JSON object holding the conversationId and, when one
                    // was given, the requestFingerprint.
                    val result = json.parseToJsonElement(rs.getString("result")).jsonObject
                    // deleteConversation rewrites the results of keys for a deleted conversation
                    // to this tombstone form. Reusing such a key fails instead of returning the
                    // deleted id.
                    if (result["deleted"]?.jsonPrimitive?.content == "true") {
                        throw ConversationIdempotencyConflict()
                    }
                    val priorFingerprint = result["requestFingerprint"]?.jsonPrimitive?.content
                    // Both fingerprints absent, or both equal, replays the earlier creation.
                    // Example: a stored fingerprint abc with a request carrying none, or carrying
                    // xyz, throws ConversationIdempotencyConflict.
                    if (requestFingerprint == null && priorFingerprint == null || priorFingerprint == requestFingerprint) {
                        val prior = result["conversationId"]
                        // A row without a string conversationId fails with IllegalStateException
                        // from error.
                        return (prior as? JsonPrimitive)?.content ?: error("corrupt idempotency row")
                    }
                    throw ConversationIdempotencyConflict()
                }
            }
        }

        // One timestamp serves as created_at, last_activity_at, every member's joined_at and the
        // idempotency created_at.
        val now = Clock.System.now()
        val conversationId = "c-" + UUID.randomUUID()
        // A blank title counts as absent. Quick-chat conversations then get "New chat", and all
        // others get the label for their type.
        val resolvedTitle = title?.takeIf { it.isNotBlank() }
            ?: if (mode == ConversationMode.QUICK_CHAT) "New chat" else defaultTitle(type, memberAgentIds)

        // From here on the inserts commit or roll back as one unit. Any Throwable, including one
        // thrown by onCreated, triggers rollback and is rethrown.
        c.autoCommit = false
        try {
            c.prepareStatement(
                "INSERT INTO conversation(id, workspace_id, title, type, is_group, created_at, last_activity_at, " +
                    "mode, quick_chat_configuration, quick_chat_revision, title_origin) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, conversationId)
                // workspaceId() borrows its own connection and returns the first workspace id, or
                // the default when none exists.
                ps.setString(2, workspaceId())
                ps.setString(3, resolvedTitle)
                ps.setString(4, type.name)
                // GROUP and PROJECT_ROOM conversations are flagged as groups; only ONE_TO_ONE is
                // not.
                ps.setInt(5, if (type != ConversationType.ONE_TO_ONE) 1 else 0)
                ps.setString(6, now.toString())
                ps.setString(7, now.toString())
                ps.setString(8, mode.name)
                // Quick-chat mode requires a configuration; a null one throws
                // IllegalStateException and rolls back. The revision starts at 1 here and at 0
                // otherwise, and updateQuickChatSettings only matches QUICK_CHAT rows.
                if (mode == ConversationMode.QUICK_CHAT) {
                    ps.setString(
                        9,
                        json.encodeToString(QuickChatConfigurationDto.serializer(), checkNotNull(quickChatConfiguration)),
                    )
                    ps.setLong(10, 1L)
                } else {
                    ps.setNull(9, Types.VARCHAR)
                    ps.setLong(10, 0L)
                }
                // A missing or blank title marks the origin DEFAULT, which is the only state
                // claimAutoTitle accepts. A given title marks it USER, which excludes it from
                // automatic titling.
                ps.setString(11, if (title.isNullOrBlank()) "DEFAULT" else "USER")
                ps.executeUpdate()
            }
            // The creator always becomes a USER member, whatever the conversation type.
            addMemberTx(c, conversationId, MemberKind.USER, userId, now)
            // distinct() drops repeated agent ids, so each listed agent is inserted once.
            for (agentId in memberAgentIds.distinct()) {
                addMemberTx(c, conversationId, MemberKind.AGENT, agentId, now)
            }
            // This row is what later calls with the same key find and replay. It is committed only
            // together with the conversation.
            c.prepareStatement("INSERT INTO idempotency(key, result, created_at) VALUES(?,?,?)").use { ps ->
                ps.setString(1, idempotencyKey)
                ps.setString(
                    2,
                    buildJsonObject {
                        put("conversationId", conversationId)
                        requestFingerprint?.let { put("requestFingerprint", it) }
                    }.toString(),
                )
                ps.setString(3, now.toString())
                ps.executeUpdate()
            }
            // The callback runs before commit. If it throws, the conversation and idempotency rows
            // are rolled back.
            onCreated(conversationId)
            c.commit()
            return conversationId
        } catch (e: Throwable) {
            c.rollback()
            throw e
        } finally {
            // Restored on every path, so the borrowed connection returns in autocommit mode.
            c.autoCommit = true
        }
    }

    private fun conversationExistsRow(conversationId: String, c: Connection): Boolean =
        c.prepareStatement("SELECT 1 FROM conversation WHERE id = ?").use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs -> rs.next() }
        }

    /**
     * Lists conversations through conversationRows with no id restriction.
     */
    private fun conversationListRows(
        userId: String,
        includeArchived: Boolean,
        pinnedOnly: Boolean,
        query: String?,
        c: Connection,
    ): List<ConversationDto> {
        return conversationRows(c, userId, includeArchived, pinnedOnly, query)
    }

    /**
     * A cursor has the form <revision>:<conversation id>. The full unarchived inbox in scope is
     * scanned on every call, both to hash it and to find the rows after the cursor.
     */
    private fun customerInboxPageRows(
        continuationToken: String?,
        limit: Int,
        userId: String,
        remoteConversationScope: RemoteConversationScope,
        connection: Connection,
    ): CustomerInboxPage? {
        // Everything after the first colon is the id of the last conversation on the previous
        // page. Null means the first page.
        val continuationBoundary = continuationToken?.substringAfter(':')
        val selectedConversationIds = mutableListOf<String>()
        // True from the start on a first page. With a cursor it becomes true only after the
        // cursor's row has been scanned.
        var boundaryFound = continuationBoundary == null
        // Hash over the whole ordered inbox; a cursor carries it so that a changed inbox is detected.
        val revision = MessageDigest.getInstance("SHA-256")
        // The same order as the listing, plus c.id DESC, so rows with equal pin and activity still
        // come in a fixed order for cursors. Rows outside the remote scope, or whose workspace
        // differs from the scope's, are excluded.
        connection.prepareStatement(
            "SELECT c.id, c.last_activity_at, COALESCE(s.pinned, 0) AS pinned\n" +
                "                 FROM conversation c\n" +
                "                 JOIN remote_conversation_scope r ON r.conversation_id = c.id\n" +
                "                 LEFT JOIN conversation_user_state s ON s.conversation_id = c.id AND s.user_id = ?\n" +
                "                WHERE r.account_id = ? AND r.tenant_id = ? AND r.host_id = ?\n" +
                "                  AND r.workspace_id = ? AND c.workspace_id = r.workspace_id\n" +
                "                  AND COALESCE(s.archived, 0) = 0\n" +
                "                ORDER BY COALESCE(s.pinned, 0) DESC, c.last_activity_at DESC, c.id DESC",
        ).use { ps ->
            listOf(
                userId,
                remoteConversationScope.accountId,
                remoteConversationScope.tenantId,
                remoteConversationScope.hostId,
                remoteConversationScope.workspaceId,
            ).forEachIndexed { index, value -> ps.setString(index + 1, value) }
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    val conversationId = rs.getString("id")
                    val activity = rs.getString("last_activity_at")
                    // Each row adds its id, pinned flag and activity time with length prefixes, so
                    // field boundaries stay unambiguous. Any change to pinning, activity or
                    // membership of the inbox changes the digest.
                    revision.update(
                        "${conversationId.length}:$conversationId:${rs.getInt("pinned")}:${activity.length}:$activity;"
                            .toByteArray(Charsets.UTF_8),
                    )
                    // One id beyond the limit is kept to tell whether a next page exists.
                    if (boundaryFound && selectedConversationIds.size <= limit) {
                        // Up to limit + 1 ids are collected. Example: limit 2 over A, B, C, D on
                        // the first page collects A, B, C.
                        selectedConversationIds.add(conversationId)
                    }
                    // The flag is set after the selection test, so the cursor's own row is never
                    // selected. Example: cursor at B over A, B, C, D with limit 2 collects C and D
                    // only.
                    if (conversationId == continuationBoundary) boundaryFound = true
                }
            }
        }
        // A cursor whose conversation is no longer in the inbox, for instance because it was
        // archived, yields null.
        if (!boundaryFound) return null
        // Lowercase hex of the SHA-256 digest; this is the revision embedded in cursors.
        val revisionValue = revision.digest().joinToString("") { "%02x".format(it) }
        // Only a cursor's revision is compared. A first page always succeeds and reports the
        // current revision.
        if (continuationToken != null && continuationToken.substringBefore(':') != revisionValue) {
            throw InboxChanged()
        }
        // Drops the extra id that only signals whether another page exists.
        val pagedConversationIds = selectedConversationIds.take(limit)
        val conversationsById = if (pagedConversationIds.isEmpty()) {
            emptyMap()
        } else {
            // Re-reads the selected rows in full through conversationRows, which again excludes
            // archived rows for this user.
            conversationRows(
                connection,
                userId,
                includeArchived = false,
                pinnedOnly = false,
                titleQuery = null,
                ids = pagedConversationIds,
            ).associateBy(ConversationDto::id)
        }
        // A selected row missing from the re-read means the inbox changed between the two queries.
        if (conversationsById.size != pagedConversationIds.size) throw InboxChanged()
        // Keeps the order of the hashing scan rather than the order conversationRows returned.
        val conversations = pagedConversationIds.map(conversationsById::getValue)
        return CustomerInboxPage(
            Page(
                items = conversations,
                nextCursor = if (selectedConversationIds.size > limit) {
                    "$revisionValue:${pagedConversationIds.last()}"
                } else {
                    // No next cursor when the extra id was not found. In the first-page example, C
                    // was found, so the cursor becomes <revision>:B.
                    null
                },
            ),
            revisionValue,
        )
    }

    /**
     * Thrown when a cursor's revision is stale or the selected rows changed during the call; the
     * caller must start again from the first page.
     */
    class InboxChanged : IllegalStateException("Conversation inbox changed; refresh its first page")

    /**
     * Returns null for an unknown conversation. Otherwise it combines member details, this user's
     * state, an unread count and the conversation row.
     */
    private fun conversationDetailRows(conversationId: String, userId: String, c: Connection): ConversationDetailDto? {
        if (!conversationExistsTx(c, conversationId)) {
            return null
        }
        val members = memberDetail(c, conversationId)
        val state = userState(c, conversationId, userId)
        /**
         * Without a state row the read seq is 0, so every message counts as unread.
         */
        val lastReadSeq = state?.lastReadSeq ?: 0

        val unreadCount = c.prepareStatement(
            "SELECT COUNT(*) FROM message WHERE conversation_id = ? AND seq > ?",
        ).use { ps ->
            ps.setString(1, conversationId)
            ps.setInt(2, lastReadSeq)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }

        return c.prepareStatement(
            "SELECT id, workspace_id, title, type, is_group, created_at, last_activity_at, " +
                "mode, quick_chat_configuration, quick_chat_revision FROM conversation WHERE id = ?",
        ).use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return null
                // executiveJoin is looked up only on SQLite and is null on other dialects.
                // instruction and currentSession are always null, and executionState is always
                // IDLE.
                ConversationDetailDto(
                    id = conversationId,
                    workspaceId = rs.getString("workspace_id"),
                    title = rs.getString("title"),
                    type = ConversationType.valueOf(rs.getString("type")),
                    isGroup = rs.getInt("is_group") == 1,
                    createdAt = Instant.parse(rs.getString("created_at")),
                    lastActivityAt = Instant.parse(rs.getString("last_activity_at")),
                    pinned = state?.pinned ?: false,
                    muted = state?.muted ?: false,
                    archived = state?.archived ?: false,
                    unreadCount = unreadCount,
                    lastReadMessageId = state?.lastReadMessageId,
                    members = members,
                    instruction = null,
                    currentSession = null,
                    executionState = ExecutionStateDto.IDLE,
                    modelState = computeModelState(members.map { member ->
                        MemberSummaryDto(
                            id = member.id,
                            kind = member.kind,
                            name = member.name,
                            avatarColor = member.avatarColor,
                            role = member.role,
                            isLocal = member.isLocal,
                            presence = member.presence,
                        )
                    }),
                    mode = ConversationMode.valueOf(rs.getString("mode")),
                    quickChatSettings = if (rs.getString("mode") == "QUICK_CHAT") QuickChatSettingsDto(
                        revision = rs.getLong("quick_chat_revision"),
                        configuration = json.decodeFromString(
                            QuickChatConfigurationDto.serializer(),
                            rs.getString("quick_chat_configuration") ?: error("Required value was null."),
                        ),
                    ) else {
                        null
                    },
                    executiveJoin = if (db.hostDialect == Dialect.SQLITE) executiveJoins.get(conversationId) else null,
                )
            }
        }
    }

    /**
     * Parameters 3 and 4 are both the title. Null keeps the current title and its origin, and a
     * value replaces the title and marks the origin USER. Example: stored revision 1 with
     * expectedRevision 1 updates to 2 and returns true; repeating the call returns false.
     */
    private fun Connection.writeQuickChatSettings(
        conversationId: String,
        expectedRevision: Long,
        configuration: QuickChatConfigurationDto,
        title: String?,
    ): Boolean =
        prepareStatement(
            "UPDATE conversation SET quick_chat_configuration = ?, quick_chat_revision = quick_chat_revision + 1, " +
                "last_activity_at = ?, title = COALESCE(?, title), " +
                "title_origin = CASE WHEN ? IS NULL THEN title_origin ELSE 'USER' END " +
                "WHERE id = ? AND mode = 'QUICK_CHAT' AND quick_chat_revision = ?",
        ).use { ps ->
            ps.setString(1, json.encodeToString(QuickChatConfigurationDto.serializer(), configuration))
            ps.setString(2, Clock.System.now().toString())
            setNullableString(ps, 3, title)
            setNullableString(ps, 4, title)
            ps.setString(5, conversationId)
            ps.setLong(6, expectedRevision)
            ps.executeUpdate() == 1
        }

    /**
     * Checks existence before turning off autoCommit, so an unknown id returns false without
     * opening a transaction.
     */
    private fun writeConversationUpdate(conversationId: String, req: UpdateConversationRequest, userId: String, c: Connection): Boolean {
        if (!conversationExistsTx(c, conversationId)) {
            return false
        }
        c.autoCommit = false
        try {
            // A user title sets the origin to USER. claimAutoTitle needs DEFAULT, so a title set
            // by the user is never overwritten by a generated one.
            if (req.title != null) {
                c.prepareStatement(
                    "UPDATE conversation SET title = ?, title_origin = 'USER' WHERE id = ?",
                ).use { ps ->
                    ps.setString(1, req.title)
                    ps.setString(2, conversationId)
                    ps.executeUpdate()
                }
            }

            val now = Clock.System.now()
            // Each patchState below is an UPDATE, so the state row must exist first or the flag
            // changes would be lost.
            ensureUserState(c, conversationId, userId)

            // Only non-null flags are written; a null flag leaves the stored value untouched.
            req.pinned?.let { patchState(c, conversationId, userId, "pinned", if (it) 1 else 0) }
            req.muted?.let { patchState(c, conversationId, userId, "muted", if (it) 1 else 0) }
            req.archived?.let { patchState(c, conversationId, userId, "archived", if (it) 1 else 0) }

            // Runs on every successful update, even one that only changes a pin or mute flag, so
            // the conversation moves up in activity ordering.
            c.prepareStatement("UPDATE conversation SET last_activity_at = ? WHERE id = ?").use { ps ->
                ps.setString(1, now.toString())
                ps.setString(2, conversationId)
                ps.executeUpdate()
            }

            // Title, state flags and activity time become visible together. Any failure rolls back
            // all of them.
            c.commit()
        } catch (e: Throwable) {
            c.rollback()
            throw e
        } finally {
            c.autoCommit = true
        }
        return true
    }

    // Conversation-title bookkeeping, conversation deletion and agent membership
    // operations.

    private fun autoTitlePending(conversationId: String, cx: Connection): Boolean =
        cx.prepareStatement("SELECT 1 FROM conversation WHERE id = ? AND title_origin = 'DEFAULT'")
            .use { it.setString(1, conversationId); it.executeQuery().use { rs -> rs.next() } }

    /**
     * Succeeds only from DEFAULT, which is set at creation when no title was given.
     */
    private fun claimAutoTitle(conversationId: String, cx: Connection): Boolean =
        cx.prepareStatement("UPDATE conversation SET title_origin = 'GENERATING' WHERE id = ? AND title_origin = 'DEFAULT'")
            .use { it.setString(1, conversationId); it.executeUpdate() == 1 }

    /**
     * Matches every conversation, not just one, so it resets all unfinished generations at once.
     */
    private fun recoverUnfinishedAutoTitles(cx: Connection): Int =
        cx.createStatement().use {
            it.executeUpdate("UPDATE conversation SET title_origin = 'FALLBACK' WHERE title_origin = 'GENERATING'")
        }

    /**
     * Succeeds only while the row is GENERATING. A null title keeps the existing title and marks
     * it FALLBACK; a non-null title replaces it and marks it AUTOMATIC. After recovery sets
     * FALLBACK, the call returns false.
     */
    private fun finishAutoTitle(title: String?, conversationId: String, cx: Connection): Boolean =
        cx.prepareStatement("UPDATE conversation SET title = COALESCE(?, title), title_origin = ? WHERE id = ? AND title_origin = 'GENERATING'").use {
            setNullableString(it, 1, title)
            it.setString(2, if (title == null) "FALLBACK" else "AUTOMATIC")
            it.setString(3, conversationId)
            it.executeUpdate() == 1
        }

    private fun deleteConversation(conversationId: String, key: String, userId: String, cx: Connection): ConversationDeleteResult {
        // The deletion key is checked before anything else. A repeat by the same user for the same
        // conversation returns REPLAYED even though the conversation is gone; a key used for
        // another conversation or user returns CONFLICT.
        cx.prepareStatement("SELECT conversation_id, deleted_by FROM conversation_deletion WHERE idempotency_key = ?")
            .use { p ->
                p.setString(1, key)
                p.executeQuery().use { rs ->
                    if (rs.next()) return if (rs.getString(1) == conversationId && rs.getString(2) == userId) ConversationDeleteResult.REPLAYED else ConversationDeleteResult.CONFLICT
                }
            }
        if (!conversationExistsTx(cx, conversationId)) return ConversationDeleteResult.NOT_FOUND
        // Only USER members may delete. A non-member gets the same NOT_FOUND as for an unknown
        // conversation.
        val isMember = cx.prepareStatement("SELECT 1 FROM conversation_member WHERE conversation_id = ? AND kind = 'USER' AND ref_id = ?")
            .use { p -> p.setString(1, conversationId); p.setString(2, userId); p.executeQuery().use { rs -> rs.next() } }
        if (!isMember) return ConversationDeleteResult.NOT_FOUND
        // Any run whose status is not COMPLETED, FAILED, CANCELLED or INTERRUPTED blocks deletion
        // with ACTIVE_RUN.
        listOf("quick_chat_run", "agent_run").forEach { table ->
            if (cx.prepareStatement("SELECT 1 FROM $table WHERE conversation_id = ? AND status NOT IN ('COMPLETED','FAILED','CANCELLED','INTERRUPTED') LIMIT 1")
                    .use { p -> p.setString(1, conversationId); p.executeQuery().use { rs -> rs.next() } }
            ) return ConversationDeleteResult.ACTIVE_RUN
        }
        // A single row in any of these tables blocks deletion with GOVERNED_REFERENCE. Nothing has
        // been changed yet at this point.
        listOf("instruction", "session", "coordination_message", "consolidated_result", "activity_item", "context_manifest", "coordination_turn_participant", "executive_chat_join").forEach { table ->
            if (cx.prepareStatement("SELECT 1 FROM $table WHERE conversation_id = ? LIMIT 1")
                    .use { p -> p.setString(1, conversationId); p.executeQuery().use { rs -> rs.next() } }
            ) return ConversationDeleteResult.GOVERNED_REFERENCE
        }
        // Agent runs that hold a scope claim, a tool execution or context usage also block
        // deletion.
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
        // mt_record rows that list this conversation id in their related_conversation_ids JSON
        // array block deletion.
        val memoryReference = cx.prepareStatement(
            """
            SELECT 1 FROM mt_record
                   WHERE EXISTS(SELECT 1 FROM json_each(related_conversation_ids) WHERE value = ?) LIMIT 1
            """.trimIndent()
        ).use { p -> p.setString(1, conversationId); p.executeQuery().use { rs -> rs.next() } }
        if (memoryReference) return ConversationDeleteResult.GOVERNED_REFERENCE
        // Collects keys whose stored result names this conversation, or any of its messages,
        // through the conversationId or messageId JSON fields.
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
        // Tombstone results make createConversationTx throw ConversationIdempotencyConflict when
        // one of these keys is reused.
        val tombstone = buildJsonObject {
            put("conversationId", conversationId)
            put("deleted", true)
        }.toString()
        // A batch with no added rows runs no updates.
        cx.prepareStatement("UPDATE idempotency SET result = ? WHERE key = ?").use { p ->
            priorKeys.forEach {
                p.setString(1, tombstone); p.setString(2, it); p.addBatch()
            }
            p.executeBatch()
        }
        val deletedAt = Clock.System.now().toString()
        // Copies each run's start key into conversation_run_key_tombstone before the runs are
        // deleted; existing tombstone rows are left as they are.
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
        // Exactly one conversation row must be deleted, otherwise IllegalStateException rolls back
        // the whole deletion.
        check(cx.prepareStatement("DELETE FROM conversation WHERE id = ?").use { p -> p.setString(1, conversationId); p.executeUpdate() } == 1)
        // This record lets a later call with the same key and user return REPLAYED.
        cx.prepareStatement("INSERT INTO conversation_deletion(conversation_id,idempotency_key,deleted_by,deleted_at) VALUES(?,?,?,?)")
            .use { p -> p.setString(1, conversationId); p.setString(2, key); p.setString(3, userId); p.setString(4, deletedAt); p.executeUpdate() }
        return ConversationDeleteResult.DELETED
    }

    /**
     * Returns false for an unknown conversation, an unknown agent, or when INSERT OR IGNORE
     * inserts no row.
     */
    private fun addMember(conversationId: String, agentId: String, cx: Connection): Boolean {
        if (!conversationExistsTx(cx, conversationId)) return false
        if (!agentExistsTx(cx, agentId)) return false
        val now = Clock.System.now()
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
     * True only when a membership row was actually removed.
     */
    private fun removeMember(conversationId: String, agentId: String, cx: Connection): Boolean =
        cx.prepareStatement(
            "DELETE FROM conversation_member WHERE conversation_id = ? AND ref_id = ? AND kind = 'AGENT'",
        ).use { ps ->
            ps.setString(1, conversationId); ps.setString(2, agentId)
            ps.executeUpdate() > 0
        }

    private fun markReadWork(
        lastReadMessageId: String?,
        conversationId: String,
        userId: String,
        c: Connection,
    ): MarkReadResult {
        // With a message id the target is that message's seq; without one it is the latest seq, or
        // 0 in an empty conversation.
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
            lastMessageSeqTx(c, conversationId)
        }
        // The UPDATE below changes nothing without a state row, so one is created first.
        ensureUserState(c, conversationId, userId)
        // The watermark never moves backwards. Example: stored 8 with target 5 keeps 8 and its
        // message id; target 12 stores 12 and the id of the message at seq 12.
        c.prepareStatement(
            "UPDATE conversation_user_state SET last_read_seq = CASE WHEN last_read_seq > ? THEN last_read_seq ELSE ? END, last_read_message_id = CASE WHEN last_read_seq > ? THEN last_read_message_id ELSE ? END WHERE conversation_id = ? AND user_id = ?",
        ).use { ps ->
            ps.setLong(1, targetSeq)
            ps.setLong(2, targetSeq)
            ps.setLong(3, targetSeq)
            // Exact-seq lookup, so a target of 0 in an empty conversation stores a null message
            // id.
            ps.setString(4, messageIdAtSeqTx(c, conversationId, targetSeq))
            ps.setString(5, conversationId)
            ps.setString(6, userId)
            ps.executeUpdate()
        }
        // Re-read because the watermark may have stayed above targetSeq.
        val effectiveSeq = c.prepareStatement("SELECT last_read_seq FROM conversation_user_state WHERE conversation_id = ? AND user_id = ?").use { ps ->
            ps.setString(1, conversationId)
            ps.setString(2, userId)
            ps.executeQuery().use { rs ->
                check(rs.next()) { "conversation read state is unavailable" }
                rs.getLong("last_read_seq")
            }
        }
        val unreadCount = c.prepareStatement("SELECT COUNT(*) FROM message WHERE conversation_id = ? AND seq > ?").use { ps ->
            ps.setString(1, conversationId)
            ps.setLong(2, effectiveSeq)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
        // The unread count and the returned message id both follow the effective watermark, not
        // the requested target.
        return MarkReadResult(unreadCount, messageIdAtSeqTx(c, conversationId, effectiveSeq))
    }

    /**
     * Matches through the message_fts table and joins back to message for full rows, newest seq
     * first.
     */
    private fun searchMessagesWork(
        query: String,
        limit: Int,
        c: Connection,
    ): List<MessageDto> =
        c.prepareStatement(
            "SELECT m.* FROM message_fts f JOIN message m ON m.id = f.message_id WHERE message_fts MATCH ? ORDER BY m.seq DESC LIMIT ?",
        ).use { ps ->
            ps.setString(1, query)
            ps.setInt(2, limit)
            ps.executeQuery().use { rs -> readMessages(rs) }
        }

    /**
     * The needle is wrapped in % on both sides. Its own % or _ characters act as wildcards, and
     * every conversation is searched.
     */
    private fun searchMessagesLikeWork(
        needle: String,
        limit: Int,
        c: Connection,
    ): List<MessageDto> =
        c.prepareStatement("SELECT m.* FROM message m WHERE m.body LIKE ? ORDER BY m.seq DESC LIMIT ?").use { ps ->
            ps.setString(1, "%$needle%")
            ps.setInt(2, limit)
            ps.executeQuery().use { rs -> readMessages(rs) }
        }

    /**
     * The message row and its full-text row are updated separately. The returned count comes only
     * from message_fts, so it is 0 when the message has no index row even if the body changed.
     */
    private fun updateMessageBodyWork(body: String, messageId: String, c: Connection): Int {
        c.prepareStatement("UPDATE message SET body = ? WHERE id = ?").use { ps ->
            ps.setString(1, body)
            ps.setString(2, messageId)
            ps.executeUpdate()
        }
        return c.prepareStatement("UPDATE message_fts SET body = ? WHERE message_id = ?").use { ps ->
            ps.setString(1, body)
            ps.setString(2, messageId)
            ps.executeUpdate()
        }
    }

    private fun messageByIdWork(
        messageId: String,
        c: Connection,
    ): MessageDto? =
        c.prepareStatement("SELECT * FROM message WHERE id = ?").use { ps ->
            ps.setString(1, messageId)
            ps.executeQuery().use { rs -> readMessages(rs).firstOrNull() }
        }

    private fun messagesByIdsWork(
        messageIds: List<String>,
        conversationId: String,
        connection: Connection,
    ): List<MessageDto> {
        // Accepts 1 to 32 ids, otherwise throws IllegalArgumentException. Ids from other
        // conversations are silently left out, and results come in seq order.
        require(messageIds.size in 1..32) { "select 1 to 32 messages" }
        val placeholders = messageIds.joinToString(",") { "?" }
        return connection.prepareStatement(
            "SELECT * FROM message WHERE conversation_id = ? AND id IN ($placeholders) ORDER BY seq",
        ).use { statement ->
            statement.setString(1, conversationId)
            // Offset by 2 because parameter 1 is the conversation id.
            messageIds.forEachIndexed { index, id -> statement.setString(index + 2, id) }
            statement.executeQuery().use { rs -> readMessages(rs) }
        }
    }

    // Looks up run states in batches of 200 ids so each IN list stays bounded.
    private fun modelResponseStates(responseMessageIds: List<String>, connection: Connection): Map<String, ModelResponseStateDto> {
        // Message ids without a quick_chat_run row are absent from the map, which readMessages
        // turns into a null state.
        val result = linkedMapOf<String, ModelResponseStateDto>()
        responseMessageIds.chunked(200).forEach { ids ->
            connection.prepareStatement("SELECT response_message_id, run_json FROM quick_chat_run WHERE response_message_id IN (${ids.joinToString(",") { "?" }})").use { statement ->
                ids.forEachIndexed { index, id -> statement.setString(index + 1, id) }
                statement.executeQuery().use { rows ->
                    while (rows.next()) {
                        // Only status, chunk seq, failure reason and usage are copied from the
                        // decoded run into the state.
                        val run = json.decodeFromString(QuickChatRunDto.serializer(), rows.getString("run_json"))
                        result[rows.getString("response_message_id")] = ModelResponseStateDto(run.status, run.chunkSeq, run.failureReason, run.usage)
                    }
                }
            }
        }
        return result
    }

    /**
     * cursorAfter builds the same <revision>:<id> form that customerInboxPageRows parses from
     * incoming cursors.
     */
    @Serializable
    data class CustomerInboxPage(val page: Page<ConversationDto>, val revision: String) {
        /**
         * A cursor built from a revision that no longer matches makes the next page request throw
         * InboxChanged.
         */
        fun cursorAfter(id: String): String = "$revision:$id"
    }

    // Represent the result contract returned by mark conversation read.
    data class MarkReadResult(
        val unreadCount: Int,
        val lastReadMessageId: String?
    )

    // Group local state data used by the conversation repository workflow.
    private data class UserState(
        val pinned: Boolean,
        val muted: Boolean,
        val archived: Boolean,
        val lastReadMessageId: String?,
        val lastReadSeq: Int
    )

}
