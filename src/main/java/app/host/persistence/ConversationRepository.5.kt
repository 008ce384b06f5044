package app.host.persistence

import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.ExecutionStateDto
import app.shared.contracts.http.MemberSummaryDto
import app.shared.contracts.http.Page
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatSettingsDto
import app.shared.contracts.http.UpdateConversationRequest

import java.security.MessageDigest
import java.sql.Connection

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

@Suppress("TooManyFunctions")
class ConversationRepository(
    private val db: Database,
    private val json: Json,
    private val executiveJoins: ExecutiveChatJoinRepository,
) {

    companion object

    private fun conversationExistsRow(conversationId: String, c: Connection): Boolean =
        c.prepareStatement("SELECT 1 FROM conversation WHERE id = ?").use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs -> rs.next() }
        }

    private fun conversationListRows(
        userId: String,
        includeArchived: Boolean,
        pinnedOnly: Boolean,
        query: String?,
        c: Connection,
    ): List<ConversationDto> {
        return conversationRows(c, userId, includeArchived, pinnedOnly, query)
    }

    private fun customerInboxPageRows(
        continuationToken: String?,
        limit: Int,
        userId: String,
        remoteConversationScope: RemoteConversationScope,
        connection: Connection,
    ): CustomerInboxPage? {
        // A cursor has the form "revision:lastId". The revision is hex and holds no ':', so
        // everything after the first ':' is the id, even if the id contains ':'.
        val continuationBoundary = continuationToken?.substringAfter(':')
        val selectedConversationIds = mutableListOf<String>()
        // With no cursor, collecting starts at the first row. With a cursor, it starts on the row
        // after the boundary id, and the boundary row itself is never added.
        var boundaryFound = continuationBoundary == null
        // Hash over the whole ordered inbox; a cursor carries it so that a changed inbox is detected.
        val revision = MessageDigest.getInstance("SHA-256")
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
                    // Each field is length-prefixed, so different id and timestamp pairs cannot
                    // concatenate to the same bytes. Every row feeds the hash, including rows
                    // before and after this page.
                    revision.update(
                        "${conversationId.length}:$conversationId:${rs.getInt("pinned")}:${activity.length}:$activity;"
                            .toByteArray(Charsets.UTF_8),
                    )
                    // One id beyond the limit is kept to tell whether a next page exists.
                    if (boundaryFound && selectedConversationIds.size <= limit) {
                        selectedConversationIds.add(conversationId)
                    }
                    // This is set after the add, so the page begins with the row following the
                    // boundary.
                    if (conversationId == continuationBoundary) boundaryFound = true
                }
            }
        }
        // The cursor's boundary id no longer appears among the unarchived conversations in this
        // scope.
        if (!boundaryFound) return null
        val revisionValue = revision.digest().joinToString("") { "%02x".format(it) }
        // The revision is checked only after the boundary was found, so a cursor whose id has left
        // the inbox returns null rather than InboxChanged.
        if (continuationToken != null && continuationToken.substringBefore(':') != revisionValue) {
            throw InboxChanged()
        }
        // With limit 20, up to 21 ids are collected. The first 20 form the page, and the 21st only
        // signals that a next cursor is needed.
        val pagedConversationIds = selectedConversationIds.take(limit)
        val conversationsById = if (pagedConversationIds.isEmpty()) {
            emptyMap()
        } else {
            conversationRows(
                connection,
                userId,
                includeArchived = false,
                pinnedOnly = false,
                query = null,
                ids = pagedConversationIds,
            ).associateBy(ConversationDto::id)
        }
        // A conversation seen by the inbox query but not returned by the detail query means the
        // data moved between the two reads.
        if (conversationsById.size != pagedConversationIds.size) throw InboxChanged()
        // The rows are rebuilt in inbox order, because the detail query's order is not relied on.
        val conversations = pagedConversationIds.map(conversationsById::getValue)
        return CustomerInboxPage(
            Page(
                items = conversations,
                nextCursor = if (selectedConversationIds.size > limit) {
                    "$revisionValue:${pagedConversationIds.last()}"
                } else {
                    null
                },
            ),
            revisionValue,
        )
    }

    /**
     * Callers should drop the cursor and request the first page again.
     */
    class InboxChanged : IllegalStateException("Conversation inbox changed; refresh its first page")

    private fun conversationDetailRows(conversationId: String, userId: String, c: Connection): ConversationDetailDto? {
        if (!conversationExistsTx(c, conversationId)) {
            return null
        }
        val members = memberDetail(c, conversationId)
        val state = userState(c, conversationId, userId)
        /**
         * Without a user-state row, nothing counts as read, so every message in the conversation
         * is unread.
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
     * This is an optimistic update. It returns false when the conversation is missing, is not in
     * QUICK_CHAT mode, or its revision differs from expectedRevision. On success, the revision
     * goes up by one.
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
            // The title is bound twice: once for COALESCE, and once so title_origin becomes 'USER'
            // only when a title is given.
            setNullableString(ps, 3, title)
            setNullableString(ps, 4, title)
            ps.setString(5, conversationId)
            ps.setLong(6, expectedRevision)
            ps.executeUpdate() == 1
        }

    private fun writeConversationUpdate(conversationId: String, req: UpdateConversationRequest, userId: String, c: Connection): Boolean {
        if (!conversationExistsTx(c, conversationId)) {
            return false
        }
        // The title, user-state and activity writes commit together or not at all. The existence
        // check above runs before the transaction starts.
        c.autoCommit = false
        try {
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
            // The user-state row must exist before any patchState call updates one of its columns.
            ensureUserState(c, conversationId, userId)

            req.pinned?.let { patchState(c, conversationId, userId, "pinned", if (it) 1 else 0) }
            req.muted?.let { patchState(c, conversationId, userId, "muted", if (it) 1 else 0) }
            req.archived?.let { patchState(c, conversationId, userId, "archived", if (it) 1 else 0) }

            // last_activity_at is bumped even when the request changes nothing.
            c.prepareStatement("UPDATE conversation SET last_activity_at = ? WHERE id = ?").use { ps ->
                ps.setString(1, now.toString())
                ps.setString(2, conversationId)
                ps.executeUpdate()
            }

            c.commit()
        } catch (e: Throwable) {
            c.rollback()
            throw e
        } finally {
            // Auto-commit is restored on both success and failure, so the connection is returned
            // in its default mode.
            c.autoCommit = true
        }
        return true
    }

}
