/*
 * HTTP shapes for conversations: list entries, the detail view, member and agent summaries, a
 * generic page, and the create, update and delete requests. A list entry (ConversationDto) carries
 * short member summaries and a preview of the last message. The detail view carries full members
 * with join times, plus the Quick Chat settings and the Executive join. Every field of
 * UpdateConversationRequest is nullable with a null default, so a body can carry a single field,
 * as the tests' {"pinned":true} does.
 */
package app.shared.contracts.http

import app.shared.domain.MemberKind
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
enum class ConversationType { ONE_TO_ONE, GROUP, PROJECT_ROOM }

@Serializable
enum class ConversationMode { AGENT, QUICK_CHAT }

@Serializable
enum class PresenceDto { ONLINE, OFFLINE }

@Serializable
enum class ExecutionStateDto { IDLE }

@Serializable
enum class ModelStateDto { LOCAL, CLOUD, MIXED, UNKNOWN }

/** One page of a list; [nextCursor] continues it. */
@Serializable
data class Page<T>(
    val items: List<T>,
    val hasMore: Boolean = false,
    val nextCursor: String? = null,
)

@Serializable
data class AgentSummaryDto(
    val id: String,
    val name: String,
    val role: String?,
    val persona: String?,
    val avatarColor: String?,
    val presence: PresenceDto,
    val modelId: String?,
    val modelName: String?,
    val isLocal: Boolean,
)

/**
 * Every field after name has a default, and presence defaults to ONLINE.
 */
@Serializable
data class MemberSummaryDto(
    val id: String,
    val kind: MemberKind,
    val name: String,
    val avatarColor: String? = null,
    val role: String? = null,
    val isLocal: Boolean = false,
    val presence: PresenceDto = PresenceDto.ONLINE,
)

/**
 * Unlike the summary, this member has refId and joinedAt. joinedAt has no default and must be
 * sent.
 */
@Serializable
data class ConversationMemberDto(
    val id: String,
    val conversationId: String,
    val kind: MemberKind,
    val refId: String,
    val name: String,
    val avatarColor: String? = null,
    val role: String? = null,
    val persona: String? = null,
    val modelId: String? = null,
    val modelName: String? = null,
    val isLocal: Boolean = false,
    val presence: PresenceDto = PresenceDto.ONLINE,
    val joinedAt: Instant,
)

/**
 * isGroup is carried alongside type and is not derived from it here.
 */
@Serializable
data class ConversationDto(
    val id: String,
    val workspaceId: String,
    val title: String,
    val type: ConversationType,
    val isGroup: Boolean,
    val lastActivityAt: Instant,
    val pinned: Boolean,
    val muted: Boolean,
    val archived: Boolean,
    val unreadCount: Int,
    val lastMessagePreview: String?,
    val lastMessageAt: Instant?,
    val agentCount: Int,
    val members: List<MemberSummaryDto>,
    val executionState: ExecutionStateDto,
    val modelState: ModelStateDto,
    val mode: ConversationMode,
)

/**
 * quickChatSettings and executiveJoin are nullable but have no default, unlike instruction and
 * currentSession.
 */
@Serializable
data class ConversationDetailDto(
    val id: String,
    val workspaceId: String,
    val title: String,
    val type: ConversationType,
    val isGroup: Boolean,
    val createdAt: Instant,
    val lastActivityAt: Instant,
    val pinned: Boolean,
    val muted: Boolean,
    val archived: Boolean,
    val unreadCount: Int,
    val lastReadMessageId: String?,
    val members: List<ConversationMemberDto>,
    val instruction: String? = null,
    val currentSession: String? = null,
    val executionState: ExecutionStateDto,
    val modelState: ModelStateDto,
    val mode: ConversationMode,
    val quickChatSettings: QuickChatSettingsDto?,
    val executiveJoin: ExecutiveChatJoinDto?,
)

/**
 * In the tests, a ONE_TO_ONE request in the default AGENT mode with no members is refused with
 * 400. The same type in QUICK_CHAT mode is accepted, and repeating an idempotency key on the
 * customer route returns the same id.
 */
@Serializable
data class CreateConversationRequest(
    val idempotencyKey: String,
    val type: ConversationType,
    val title: String? = null,
    val memberAgentIds: List<String> = emptyList(),
    val mode: ConversationMode = ConversationMode.AGENT,
    val quickChatConfiguration: QuickChatConfigurationDto? = null,
    /** Refused by the local API: customer conversations are created through the verified route. */
    val customerContext: String? = null,
)

@Serializable
data class UpdateConversationRequest(
    val title: String? = null,
    val pinned: Boolean? = null,
    val muted: Boolean? = null,
    val archived: Boolean? = null,
)

/**
 * The tests delete a conversation with confirmed set to true, and afterwards reading it gives 404.
 */
@Serializable
data class DeleteConversationRequest(
    val confirmed: Boolean,
    val idempotencyKey: String,
)
