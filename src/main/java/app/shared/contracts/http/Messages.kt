/*
 * Message wire shapes. MessageDto carries the author's identity, the message kind and an optional
 * model state and provenance. PostMessageRequest posts a body with mentions, an assignment and
 * attachment ids. MarkReadRequest moves the read marker.
 */
package app.shared.contracts.http

import app.shared.domain.MemberKind
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
enum class MessageKind { HUMAN, MODEL, EXECUTIVE, SYSTEM }

@Serializable
data class AssignmentDto(val agentId: String, val instructionId: String)

@Serializable
data class MessageDto(
    val id: String,
    val conversationId: String,
    val authorId: String,
    val authorKind: MemberKind,
    val authorName: String,
    val authorAvatarColor: String? = null,
    val kind: MessageKind,
    val body: String,
    val assignment: AssignmentDto? = null,
    /** The state of the model response this message holds, attached when read. */
    val modelResponseState: ModelResponseStateDto? = null,
    val attachmentsEnabled: Boolean = false,
    val modelId: String? = null,
    val modelName: String? = null,
    val isLocal: Boolean? = null,
    val waitingForUser: Boolean = false,
    val blocked: Boolean = false,
    val agentRunId: String? = null,
    val createdAt: Instant,
    val modelResponseProvenance: ModelResponseProvenanceDto? = null,
    val executiveProvenance: ExecutiveMessageProvenanceDto? = null,
    val mentions: List<String> = emptyList(),
    val withinNamespace: Boolean = false,
)

/**
 * The tests post to a path that already names the conversation and omit conversationId. An
 * attachment id is accepted in one post and refused with 409 in a second.
 */
@Serializable
data class PostMessageRequest(
    val idempotencyKey: String,
    val body: String,
    val conversationId: String? = null,
    val mentions: List<String> = emptyList(),
    val assignedAgentId: String? = null,
    val attachmentIds: List<String> = emptyList(),
)

/**
 * Both fields default, so the tests send only lastReadMessageId.
 */
@Serializable
data class MarkReadRequest(
    val conversationId: String = "",
    val lastReadMessageId: String? = null,
)
