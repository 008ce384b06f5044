package app.host.persistence

import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.ExecutionStateDto
import app.shared.contracts.http.ModelStateDto
import app.shared.contracts.http.PresenceDto
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.domain.MemberKind
import java.sql.Connection
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class ConversationRepository(private val db: Database) {
    private val json = Json { configureJson(this) }
    private val executiveJoins = ExecutiveChatJoinRepository(db)

    companion object {
        const val DEFAULT_WORKSPACE_ID = "ws-local"
    }

    fun <T> transaction(block: () -> T): T = db.transaction { connection ->
        runTransaction(block, connection)
    }

    fun conversationWorkspaceId(id: String): String? = db.withConnection { connection ->
        findWorkspaceId(id, connection)
    }

    fun ensureWorkspace(id: String, label: String, rootPath: String): Int = db.withConnection { c ->
        insertWorkspace(id, label, rootPath, c)
    }

    fun ensureUser(id: String, displayName: String) { db.withConnection { c -> insertUser(id, displayName, c) } }

    // --- read ---

    fun workspaceId(): String = db.withConnection { c -> queryWorkspaceId(c) }

    fun listAgents(): List<AgentSummaryDto> = db.withConnection { c -> queryAgents(c) }

    fun agentExists(agentId: String): Boolean = db.withConnection { c -> queryAgentExists(agentId, c) }

    /**
     * This loads the full agent list and filters it in memory.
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
        onCreated: (String) -> Unit = { onConversationCreated(it) },
    ): String = db.withConnection { c ->
        insertConversation(title, mode, this, type, memberAgentIds, userId, onCreated, idempotencyKey, requestFingerprint, quickChatConfiguration, c)
    }

    private fun defaultTitle(type: ConversationType, memberAgentIds: List<String>): String = when (type) {
        ConversationType.ONE_TO_ONE -> "Agent Chat"
        ConversationType.GROUP -> "Group Chat"
        ConversationType.PROJECT_ROOM -> "Project Room"
    }

    fun conversationExists(conversationId: String): Boolean = db.withConnection { c ->
        queryConversationExists(conversationId, c)
    }

    // --- conversation list ---

    fun listConversations(userId: String, includeArchived: Boolean = false, pinnedOnly: Boolean = false, query: String? = null): List<ConversationDto> =
        db.withConnection { c -> queryConversations(this, userId, includeArchived, pinnedOnly, query, c) }

    /**
     * Unlike the other reads, the page is built inside a single transaction.
     */
    fun listCustomerInboxPage(
        userId: String,
        scope: RemoteConversationScope,
        limit: Int,
        cursor: String?,
    ): CustomerInboxPage? = db.transaction { c -> queryCustomerInboxPage(cursor, limit, this, userId, scope, c) }

    private fun conversationRows(c: Connection, userId: String, includeArchived: Boolean, pinnedOnly: Boolean, titleQuery: String?, ids: List<String>? = null): List<ConversationDto> {
        // T-SQL has no LIMIT, so the hosted dialect takes the newest message by seq with TOP (1);
        // both forms return at most one id per conversation.
        val latestMessageId = if (db.hostDialect == Dialect.HOSTED_TSQL) {
            """SELECT TOP (1) m2.id FROM message m2 WHERE m2.conversation_id = c.id ORDER BY m2.seq DESC"""
        } else {
            """SELECT m2.id FROM message m2 WHERE m2.conversation_id = c.id ORDER BY m2.seq DESC LIMIT 1"""
        }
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
            // COALESCE treats a missing state row as not archived and not pinned.
            if (!includeArchived) append(" AND COALESCE(s.archived, 0) = 0")
            if (pinnedOnly) append(" AND COALESCE(s.pinned, 0) = 1")
            // Placeholders are appended in the same order they are bound below: user id, then
            // title pattern, then ids. Reordering either side shifts the bindings.
            if (!titleQuery.isNullOrBlank()) append(" AND c.title LIKE ?")
            // One placeholder per id, bound in list order.
            if (ids != null) append(" AND c.id IN (" + ids.joinToString(",") { "?" } + ")")
            // Pinned conversations come first, then the most recently active.
            append(" ORDER BY s.pinned DESC, c.last_activity_at DESC")
        }
        val rows = c.prepareStatement(sql).use { ps ->
            var i = 1
            ps.setString(i++, userId)
            // A blank or null query adds no filter. Otherwise it is wrapped in % for a substring
            // match.
            if (!titleQuery.isNullOrBlank()) ps.setString(i++, "%$titleQuery%")
            if (ids != null) ids.forEach { ps.setString(i++, it) }
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // agentCount, members and modelState are placeholders here. They are
                        // filled in below once members are loaded.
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
        // Members for all listed conversations are loaded in one call instead of one query per
        // row.
        val membersByConversation = memberSummaries(c, rows.map { it.id })
        return rows.map { conversation ->
            val members = membersByConversation[conversation.id].orEmpty()
            conversation.copy(
                agentCount = members.count { it.kind == MemberKind.AGENT && it.presence != PresenceDto.OFFLINE },
                members = members,
                modelState = computeModelState(members),
            )
        }
    }

    // --- conversation detail ---

    fun getConversation(conversationId: String, userId: String): ConversationDetailDto? =
        db.withConnection { c -> queryConversation(this, conversationId, userId, c) }

    fun updateQuickChatSettings(
        conversationId: String,
        expectedRevision: Long,
        configuration: QuickChatConfigurationDto,
        title: String? = null,
    ): Boolean = db.withConnection { c ->
        writeQuickChatSettings(
            this,
            configuration,
            title,
            conversationId,
            expectedRevision,
            c,
        )
    }

    fun updateConversation(conversationId: String, userId: String, req: UpdateConversationRequest): Boolean = db.withConnection { c ->
        applyConversationUpdate(this, conversationId, req, userId, c)
    }

    // --- generated title ---

    // whether this conversation is still waiting for its generated title
    fun autoTitlePending(conversationId: String): Boolean = db.withConnection { c ->
        queryAutoTitlePending(conversationId, c)
    }

    fun claimAutoTitle(conversationId: String): Boolean = db.withConnection { c ->
        claimAutoTitleRow(conversationId, c)
    }

    fun recoverUnfinishedAutoTitles(): Int = db.withConnection { c ->
        recoverAutoTitles(c)
    }

}
