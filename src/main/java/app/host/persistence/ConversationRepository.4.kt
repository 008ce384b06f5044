package app.host.persistence

import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.MemberSummaryDto
import app.shared.contracts.http.ModelStateDto
import app.shared.contracts.http.PresenceDto
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.domain.MemberKind
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Types
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ConversationRepository {

    private val json: Json = Json { encodeDefaults = true }

    companion object

    private fun messageIdAtSeqTx(c: Connection, conversationId: String, seq: Long): String? =
        c.prepareStatement("SELECT id FROM message WHERE conversation_id = ? AND seq = ?").use { ps ->
            ps.setString(1, conversationId)
            ps.setLong(2, seq)
            // Returns null when no message has that seq.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString("id") else null }
        }

    // LOCAL or CLOUD when every agent runs the same way, MIXED otherwise, UNKNOWN without agents.
    private fun computeModelState(members: List<MemberSummaryDto>): ModelStateDto {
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

    @Throws(SQLException::class)
    private fun setNullableString(ps: PreparedStatement, index: Int, value: String?) {
        if (value == null) {
            ps.setNull(index, Types.VARCHAR)
        } else {
            ps.setString(index, value)
        }
    }

    /**
     * Newlines become spaces and the text is cut to 120 chars, so "a\nb" becomes "a b".
     */
    private fun preview(body: String): String = body.replace("\n", " ").take(120)

    private fun <T> runInConnection(block: () -> T, connection: Connection): T = block()

    private fun workspaceIdOfConversation(id: String, c: Connection): String? =
        c.prepareStatement("SELECT workspace_id FROM conversation WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }

    /**
     * Returns 1 when a row was inserted and 0 when it was skipped.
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

    /**
     * Under INSERT OR IGNORE, rows that would break a constraint, such as an existing profile, are
     * skipped rather than failing.
     */
    private fun ensureUserRows(id: String, displayName: String, c: Connection) {
        c.prepareStatement(
            "INSERT OR IGNORE INTO user_profile(id, display_name, avatar_path, created_at) VALUES(?,?,NULL,?)",
        ).use { ps ->
            ps.setString(1, id)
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
            ps.setString(2, id)
            ps.setString(3, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * Ordering by id makes the choice stable; an empty table falls back to "ws-local".
     */
    private fun firstWorkspaceId(c: Connection): String =
        c.createStatement().executeQuery("SELECT id FROM workspace ORDER BY id").use { rs ->
            if (rs.next()) rs.getString("id") else "ws-local"
        }

    /**
     * The LEFT JOIN keeps agents without a model row, with null model fields; an agent with
     * several model rows appears once per row.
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

    private fun agentExistsTx(agentId: String, c: Connection): Boolean =
        c.prepareStatement("SELECT 1 FROM agent_definition WHERE id = ?").use { ps ->
            ps.setString(1, agentId)
            ps.executeQuery().use { rs -> rs.next() }
        }

    private fun ignoreCreated(conversationId: String) {}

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
                    val result = json.parseToJsonElement(rs.getString("result")).jsonObject
                    // A key whose record is marked deleted can never be replayed and always raises
                    // a conflict.
                    if (result["deleted"]?.jsonPrimitive?.content == "true") {
                        throw ConversationIdempotencyConflict()
                    }
                    val priorFingerprint = result["requestFingerprint"]?.jsonPrimitive?.content
                    // A repeated key is accepted only when the fingerprint matches, with both
                    // absent counting as a match; any other fingerprint raises a conflict.
                    if (requestFingerprint == null && priorFingerprint == null || priorFingerprint == requestFingerprint) {
                        val prior = result["conversationId"]
                        // A record without a primitive conversationId fails with
                        // IllegalStateException.
                        return (prior as? JsonPrimitive)?.content ?: error("corrupt idempotency row")
                    }
                    throw ConversationIdempotencyConflict()
                }
            }
        }

        val now = Clock.System.now()
        val conversationId = "c-" + UUID.randomUUID()
        // A blank title is treated as absent. Quick chats then get "New chat"; other modes get a
        // title built from the type and agent ids.
        val resolvedTitle = title?.takeIf { it.isNotBlank() }
            ?: if (mode == ConversationMode.QUICK_CHAT) "New chat" else defaultTitle(type, memberAgentIds)

        // The conversation, its members, the idempotency record and the onCreated call form one
        // unit; any Throwable rolls all of them back.
        c.autoCommit = false
        try {
            c.prepareStatement(
                "INSERT INTO conversation(id, workspace_id, title, type, is_group, created_at, last_activity_at, " +
                    "mode, quick_chat_configuration, quick_chat_revision, title_origin) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, conversationId)
                ps.setString(2, workspaceId())
                ps.setString(3, resolvedTitle)
                ps.setString(4, type.name)
                // Every type except ONE_TO_ONE counts as a group.
                ps.setInt(5, if (type != ConversationType.ONE_TO_ONE) 1 else 0)
                ps.setString(6, now.toString())
                ps.setString(7, now.toString())
                ps.setString(8, mode.name)
                // Quick chat requires a configuration, and checkNotNull throws if it is missing.
                // The revision starts at 1 for quick chats and 0 otherwise.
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
                // This checks the raw title, so a blank title is recorded as DEFAULT even though a
                // title was passed.
                ps.setString(11, if (title.isNullOrBlank()) "DEFAULT" else "USER")
                ps.executeUpdate()
            }
            addMemberTx(c, conversationId, MemberKind.USER, userId, now)
            // An agent listed twice is added only once.
            for (agentId in memberAgentIds.distinct()) {
                addMemberTx(c, conversationId, MemberKind.AGENT, agentId, now)
            }
            c.prepareStatement("INSERT INTO idempotency(key, result, created_at) VALUES(?,?,?)").use { ps ->
                ps.setString(1, idempotencyKey)
                ps.setString(
                    2,
                    buildJsonObject {
                        put("conversationId", conversationId)
                        // The fingerprint is stored only when given, so a replay without one
                        // matches a record without one.
                        requestFingerprint?.let { put("requestFingerprint", it) }
                    }.toString(),
                )
                ps.setString(3, now.toString())
                ps.executeUpdate()
            }
            // This runs before commit, so if the callback throws, the conversation is never
            // stored.
            onCreated(conversationId)
            c.commit()
            return conversationId
        } catch (e: Throwable) {
            c.rollback()
            throw e
        } finally {
            // autoCommit is restored after both commit and rollback, so later statements on this
            // connection commit on their own again.
            c.autoCommit = true
        }
    }
}
