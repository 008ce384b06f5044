package app.host.model

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ConversationRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import kotlinx.datetime.Clock
import org.slf4j.LoggerFactory

/**
 * Gives a chat whose title is still the default a generated title after its first completed
 * response (QuickChatResponseRuntime's onCompleted). A failed generation keeps the stored title.
 */
class AutoTitleJob(
    private val conversations: ConversationRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val registry: ModelRegistry,
) {
    private val logger = LoggerFactory.getLogger(AutoTitleJob::class.java)

    fun onCompleted(conversationId: String, triggerMessageId: String, responseMessageId: String) {
        if (!conversations.autoTitlePending(conversationId)) return
        val trigger = conversations.messageById(triggerMessageId) ?: return
        val modelId = conversations.messageById(responseMessageId)?.modelId
            ?: registry.applicationDefaultModel() ?: ModelRegistry.DEFAULT_DEFINITION
        // The registry's adapter is a StreamingModelAdapter: generate joins the streamed chunks.
        val adapter = registry.resolveAdapter(modelId) ?: return
        // Only the caller that moves the title from DEFAULT to GENERATING generates it.
        if (!conversations.claimAutoTitle(conversationId)) return
        val title = try {
            adapter.generate(
                "Write a short title, at most six words, for a chat that starts with this message. " +
                    "Answer with the title only.\nMessage: ${trigger.body}",
            ).lineSequence().map { it.trim().trim('"').trim() }.firstOrNull { it.isNotEmpty() }?.take(MAX_TITLE_LENGTH)
        } catch (exception: Exception) {
            logger.warn("title generation failed for conversation {}", conversationId, exception)
            null
        }
        if (conversations.finishAutoTitle(conversationId, title) && title != null) {
            broadcaster.broadcast(EventEnvelope(EventType.CONVERSATION_UPDATED, Clock.System.now(),
                EventPayload.ConversationUpdated(conversationId, title, null, null)))
        }
    }

    private companion object { const val MAX_TITLE_LENGTH = 120 }
}
