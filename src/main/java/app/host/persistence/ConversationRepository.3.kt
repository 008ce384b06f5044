package app.host.persistence

import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.ConversationMemberDto
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.MemberSummaryDto
import app.shared.contracts.http.PresenceDto
import app.shared.domain.MemberKind
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import java.sql.Connection
import java.util.UUID

class ConversationRepository(
    private val json: Json,
    private val executiveJoins: ExecutiveChatJoinRepository,
) {
    /**
     * Groups member summaries by conversation id, each list in join order. A conversation with no
     * member rows is absent from the map rather than mapped to an empty list.
     */
    private fun memberSummaries(c: Connection, ids: List<String>): Map<String, List<MemberSummaryDto>> {
        val result = mutableMapOf<String, MutableList<MemberSummaryDto>>()
        // Keeps the number of bound parameters per statement bounded. For example, 450 ids run as
        // three queries of 200, 200 and 50 placeholders.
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
                        val cid = rs.getString("conversation_id")
                        // valueOf throws IllegalArgumentException for a stored kind that no
                        // MemberKind constant matches.
                        val kind = MemberKind.valueOf(rs.getString("kind"))
                        val refId = rs.getString("ref_id")
                        val summary = when (kind) {
                            MemberKind.AGENT -> {
                                // A null agent_id means the LEFT JOIN found no definition. The
                                // member then shows its refId as its name and is treated as local
                                // and OFFLINE.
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

                            // An executive member needs a persisted join payload for the same
                            // conversation naming the same executive. A missing payload or a
                            // mismatch throws IllegalStateException.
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

                            // MODEL rows are reported as the local user.
                            MemberKind.USER, MemberKind.MODEL -> MemberSummaryDto(
                                id = refId,
                                kind = MemberKind.USER,
                                name = "You",
                                isLocal = true,
                                presence = PresenceDto.ONLINE,
                            )
                        }
                        // Rows arrive sorted by conversation then joined_at, so appending keeps
                        // each list in join order.
                        result.getOrPut(cid) { mutableListOf() }.add(summary)
                    }
                }
            }
        }
        return result
    }

    /**
     * The member id is the position in join order, not the stored row id. For example, the third
     * member to join gets "mem-2".
     */
    private fun memberDetail(c: Connection, conversationId: String): List<ConversationMemberDto> =
        memberRows(c, conversationId).mapIndexed { i, (kind, refId) ->
            val joinedAt = Instant.parse(
                c.prepareStatement("SELECT joined_at FROM conversation_member WHERE conversation_id = ? AND ref_id = ?")
                    .use { ps ->
                        ps.setString(1, conversationId)
                        ps.setString(2, refId)
                        // If no row matches, the current time stands in for joined_at.
                        ps.executeQuery().use { rs -> if (rs.next()) rs.getString("joined_at") else Clock.System.now().toString() }
                    },
            )
            when (kind) {
                MemberKind.AGENT -> {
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

                // As in memberSummaries, an executive member without a matching persisted join
                // fails with IllegalStateException.
                MemberKind.EXECUTIVE -> {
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
     * Kinds are parsed with valueOf, so an unrecognised stored kind throws.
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
     * Returns null when the user has no state row for the conversation. Flags are stored as 0/1
     * integers.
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
     * Idempotent. An existing row keeps its current flags and read position. A new row starts
     * unpinned, unmuted, unarchived, with no read message and seq 0.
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
     * The column name is spliced into the SQL because identifiers cannot be bound, so callers must
     * pass only fixed column names. The update changes nothing unless ensureUserState has created
     * the row first.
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
     * On a constraint conflict the insert is skipped, leaving any existing member row and its
     * joined_at as they were.
     */
    private fun addMemberTx(c: Connection, conversationId: String, kind: MemberKind, refId: String, now: Instant) {
        c.prepareStatement(
            "INSERT OR IGNORE INTO conversation_member(id, conversation_id, kind, ref_id, joined_at) VALUES(?,?,?,?,?)",
        ).use {
            it.setString(1, "m-${UUID.randomUUID()}")
            it.setString(2, conversationId)
            it.setString(3, kind.name)
            it.setString(4, refId)
            // Stored as ISO-8601 text, the format Instant.parse reads back in memberDetail.
            it.setString(5, now.toString())
            it.executeUpdate()
        }
    }

    private fun conversationExistsTx(c: Connection, conversationId: String): Boolean =
        c.prepareStatement("SELECT 1 FROM conversation WHERE id = ?").use {
            it.setString(1, conversationId)
            it.executeQuery().use { rs -> rs.next() }
        }

    private fun agentExistsTx(c: Connection, agentId: String): Boolean =
        c.prepareStatement("SELECT 1 FROM agent_definition WHERE id = ?").use {
            it.setString(1, agentId)
            it.executeQuery().use { rs -> rs.next() }
        }

    /**
     * An agent with no agent_model row gets null modelId and modelName. If several model rows
     * match, only the first returned row is used.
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
     * COALESCE makes a conversation with no messages report 0, so 0 means no messages yet.
     */
    private fun lastMessageSeqTx(c: Connection, conversationId: String): Long =
        c.prepareStatement("SELECT COALESCE(MAX(seq), 0) FROM message WHERE conversation_id = ?").use {
            it.setString(1, conversationId)
            it.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else 0L }
        }
}
