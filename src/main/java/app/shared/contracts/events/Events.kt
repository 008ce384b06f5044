/*
 * Defines the realtime event wire types: an EventEnvelope pairs an EventType with a polymorphic
 * EventPayload. Each payload's SerialName fixes its discriminator value, so renaming a Kotlin
 * class does not change the encoded form.
 */
package app.shared.contracts.events

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Constants encode by name, so renaming one changes the value on the wire.
 */
@Serializable
enum class EventType {
    CONVERSATION_CREATED, CONVERSATION_UPDATED, CONVERSATION_ARCHIVED, CONVERSATION_DELETED,
    MEMBER_ADDED, MEMBER_REMOVED, MESSAGE_POSTED, MESSAGE_UPDATED, READ_STATE_CHANGED,
    /**
     * Nothing here ties a type to its payload class. A sender pairs them, as AutoTitleJob does
     * with CONVERSATION_UPDATED and ConversationUpdated.
     */
    MODEL_RESPONSE_CHUNK, MODEL_RESPONSE_STATE_CHANGED,
}

/** One realtime event; the payload's type is written under "kind". */
@Serializable
data class EventEnvelope(
    val type: EventType,
    val occurredAt: Instant,
    val payload: EventPayload,
)

@Serializable
sealed class EventPayload {
    @Serializable @SerialName("ConversationCreated")
    data class ConversationCreated(val conversationId: String, val type: String) : EventPayload()

    /**
     * AutoTitleJob sends a generated title here with pinned and muted left null.
     */
    @Serializable @SerialName("ConversationUpdated")
    data class ConversationUpdated(
        val conversationId: String,
        val title: String?,
        val pinned: Boolean?,
        val muted: Boolean?,
    ) : EventPayload()

    @Serializable @SerialName("ConversationArchived")
    data class ConversationArchived(val conversationId: String, val archived: Boolean) : EventPayload()

    @Serializable @SerialName("ConversationDeleted")
    data class ConversationDeleted(val conversationId: String) : EventPayload()

    /** [memberKind] is not named kind, which the envelope's encoding uses for the payload type. */
    @Serializable @SerialName("MemberAdded")
    data class MemberAdded(
        val conversationId: String,
        val memberId: String,
        val refId: String,
        val memberKind: String,
    ) : EventPayload()

    /**
     * refId is the id that Queries.isMember checks in conversation_member.
     */
    @Serializable @SerialName("MemberRemoved")
    data class MemberRemoved(val conversationId: String, val memberId: String, val refId: String) : EventPayload()

    @Serializable @SerialName("MessagePosted")
    data class MessagePosted(val messageId: String, val conversationId: String, val authorId: String) : EventPayload()

    @Serializable @SerialName("MessageUpdated")
    data class MessageUpdated(val messageId: String, val conversationId: String) : EventPayload()

    /**
     * lastReadMessageId is nullable, so an event can carry an unread count with no read message.
     */
    @Serializable @SerialName("ReadStateChanged")
    data class ReadStateChanged(
        val conversationId: String,
        val unreadCount: Int,
        val lastReadMessageId: String?,
    ) : EventPayload()

    /**
     * Each chunk names its run, conversation and message, and chunkSeq numbers the chunks.
     */
    @Serializable @SerialName("ModelResponseChunk")
    data class ModelResponseChunk(
        val runId: String,
        val conversationId: String,
        val messageId: String,
        val chunkSeq: Long,
        val delta: String,
    ) : EventPayload()

    /**
     * status is a free string, not an enum, so any value encodes.
     */
    @Serializable @SerialName("ModelResponseStateChanged")
    data class ModelResponseStateChanged(val runId: String, val conversationId: String, val status: String) : EventPayload()
}
