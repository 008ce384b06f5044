/*
 * Runs the conversation use cases for the user returned by the injected userId supplier. Each
 * public method checks its input and the repository state in a fixed order, then writes, and
 * returns a ServiceResult: either Ok, or a Failure carrying a code string (VALIDATION, NOT_FOUND,
 * CONFLICT, STATE_CONFLICT, UNAVAILABLE or FORBIDDEN) and a message. Realtime events are sent only
 * after a write succeeds. Create and post compare a JSON fingerprint of the request against stored
 * idempotency records. Posting runs inside repository.transaction and broadcasts only after that
 * block returns. Quick Chat conversations start with no agents and have their configuration and
 * model choice checked through quickChatModelFailure.
 */
package app.host.conversation

import app.host.persistence.ConversationDeleteResult
import app.host.persistence.ConversationIdempotencyConflict
import app.host.persistence.ConversationRepository
import app.host.persistence.RemoteConversationScope
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.AttachmentStateDto
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.DeleteConversationRequest
import app.shared.contracts.http.MarkReadRequest
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.Page
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatSettingsDto
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.contracts.http.UpdateQuickChatSettingsRequest
import app.shared.domain.MemberKind

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Validates conversation requests, persists them through the repository and
 * broadcasts the resulting realtime events.
 */
class ConversationService(
    private val repository: ConversationRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val quickChatModelFailure: (String, String?) -> String? =
        { _, _ -> "Quick Chat model selection is not configured" },
    private val userId: () -> String = { DEFAULT_USER_ID },
) {

    // Always succeeds; the three filters go to the repository unchanged and are scoped to the
    // current user.
    fun listConversations(
        includeArchived: Boolean,
        pinnedOnly: Boolean,
        query: String?,
    ): ServiceResult<List<ConversationDto>> =
        ServiceResult.Ok(repository.listConversations(userId(), includeArchived, pinnedOnly, query))

    // Returns one page of the customer inbox. A null cursor asks for the first page, and a
    // returned cursor is passed back to get the next page.
    fun listCustomerInboxPage(
        scope: RemoteConversationScope,
        limit: Int,
        cursor: String?,
    ): ServiceResult<ConversationRepository.CustomerInboxPage> {
        // The cursor must be 64 lowercase hex characters, a colon, then 1 to 200 characters with
        // no whitespace or control characters. Its longest valid form is 64 + 1 + 200 = 265
        // characters, so the length test rejects oversized input before the regex runs. Example:
        // 64 hex characters followed by ":abc" is 68 characters and passes.
        if (limit !in 1..100 || (cursor != null && (cursor.length > 265 ||
                !cursor.matches(Regex("[0-9a-f]{64}:[^\\s\\p{Cc}]{1,200}"))))
        ) {
            return ServiceResult.Failure("VALIDATION", "invalid inbox page")
        }
        return try {
            // A null page from the repository means the cursor does not resolve within this scope
            // for this user.
            repository.listCustomerInboxPage(userId(), scope, limit, cursor)?.let { ServiceResult.Ok(it) }
                ?: ServiceResult.Failure("NOT_FOUND", "inbox cursor is not available in this scope")
        } catch (_: ConversationRepository.InboxChanged) {
            // InboxChanged becomes CONFLICT; the caller is expected to start again with a null
            // cursor.
            ServiceResult.Failure("CONFLICT", "Conversation inbox changed; refresh its first page")
        }
    }

    // The lookup is scoped to the current user, so a conversation owned by someone else also reads
    // as NOT_FOUND.
    fun getConversation(id: String): ServiceResult<ConversationDetailDto> =
        repository.getConversation(id, userId())?.let { ServiceResult.Ok(it) }
            ?: ServiceResult.Failure("NOT_FOUND", "conversation not found")

    fun listAgents(): ServiceResult<List<AgentSummaryDto>> =
        ServiceResult.Ok(repository.listAgents())

    // Checking existence first separates a conversation that has no messages (Ok with an empty
    // list) from one that does not exist.
    fun listMessages(conversationId: String): ServiceResult<List<MessageDto>> {
        if (!repository.conversationExists(conversationId)) {
            return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        }
        return ServiceResult.Ok(repository.listMessages(conversationId))
    }

    fun listMessagePage(
        conversationId: String,
        limit: Int,
        beforeMessageId: String?,
    ): ServiceResult<Page<MessageDto>> {
        // The limit must be 1 to 100. A beforeMessageId, when given, must be non-blank, have no
        // surrounding whitespace, be at most 200 characters and contain no ISO control characters.
        // Example: " msg-1" fails because trimming changes it.
        if (limit !in 1..100 || (beforeMessageId != null && (beforeMessageId.isBlank() ||
                beforeMessageId != beforeMessageId.trim() || beforeMessageId.length > 200 ||
                beforeMessageId.any(Char::isISOControl)))
        ) {
            return ServiceResult.Failure("VALIDATION", "invalid history page")
        }
        // Input is validated before the existence check, so a malformed cursor reports VALIDATION
        // even when the conversation is missing.
        if (!repository.conversationExists(conversationId)) {
            return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        }
        // A null result means the cursor message belongs to another conversation, or the
        // repository could not place it.
        return repository.listMessagePage(conversationId, limit, beforeMessageId)
            ?.let { ServiceResult.Ok(it) }
            ?: ServiceResult.Failure("NOT_FOUND", "history cursor does not belong to this conversation")
    }

    // onCreated is handed to the repository with the new id; the CONVERSATION_CREATED event is
    // sent here only after the repository call returns.
    fun createConversation(
        req: CreateConversationRequest,
        onCreated: (String) -> Unit = {},
    ): ServiceResult<String> {
        // Any request that carries customer context is refused on this path, whatever its other
        // fields hold.
        if (req.customerContext != null) {
            return ServiceResult.Failure(
                "FORBIDDEN",
                "Customer conversation context requires verified creation",
            )
        }
        // Whitespace-only keys count as blank, so a key like "   " is rejected along with "".
        if (req.idempotencyKey.isBlank() || req.idempotencyKey.length > 200) {
            return ServiceResult.Failure("VALIDATION", "idempotency key must contain 1 to 200 characters")
        }
        validateTitle(req.title)?.let { return it }
        // The fingerprint is the whole request serialized as JSON, idempotency key included. Any
        // difference in title, type, members or configuration under the same key makes a different
        // fingerprint.
        val requestFingerprint = Json.encodeToString(CreateConversationRequest.serializer(), req)
        if (req.mode == ConversationMode.QUICK_CHAT) {
            // Quick Chat is always one-to-one and starts with an empty member list; agents cannot
            // be supplied at creation.
            if (req.type != ConversationType.ONE_TO_ONE || req.memberAgentIds.isNotEmpty()) {
                return ServiceResult.Failure("VALIDATION", "Quick Chat starts with zero agent members")
            }
            // A stored record under this key is read as a JSON object holding requestFingerprint
            // and conversationId. A matching fingerprint returns the earlier id without creating
            // anything or broadcasting. A different fingerprint is a CONFLICT.
            repository.idempotencyResult(req.idempotencyKey)?.let { prior ->
                val result = Json.parseToJsonElement(prior).jsonObject
                if (result["requestFingerprint"]?.jsonPrimitive?.content != requestFingerprint) {
                    return ServiceResult.Failure("CONFLICT", "idempotency key reused with a different conversation")
                }
                // checkNotNull throws IllegalStateException if the stored record lacks
                // conversationId.
                return ServiceResult.Ok(checkNotNull(result["conversationId"]).jsonPrimitive.content)
            }
            // A missing configuration becomes a default-constructed one, which still goes through
            // the same validation below.
            val configuration = req.quickChatConfiguration ?: QuickChatConfigurationDto()
            validateQuickChatConfiguration(configuration)?.let { return it }
            val id = try {
                // The member list is always empty here. The fingerprint is passed along, so the
                // repository can also detect key reuse.
                repository.createConversation(
                    req.idempotencyKey,
                    req.type,
                    req.title,
                    emptyList(),
                    userId(),
                    mode = ConversationMode.QUICK_CHAT,
                    quickChatConfiguration = configuration,
                    requestFingerprint = requestFingerprint,
                    onCreated = onCreated,
                )
            } catch (conflict: ConversationIdempotencyConflict) {
                // The conflict's message is used as the client message; checkNotNull throws if it
                // is null.
                return ServiceResult.Failure("CONFLICT", checkNotNull(conflict.message))
            }
            // Reached only for a newly created conversation; the replay and failure returns above
            // send no event.
            broadcast(EventType.CONVERSATION_CREATED, EventPayload.ConversationCreated(id, req.type.name))
            return ServiceResult.Ok(id)
        }
        // Configuration is allowed only together with QUICK_CHAT mode.
        if (req.quickChatConfiguration != null) {
            return ServiceResult.Failure("VALIDATION", "Quick Chat settings belong to a Quick Chat")
        }
        // Every listed agent must exist, and the first unknown id is reported. Duplicate ids are
        // checked again each time they appear.
        for (aid in req.memberAgentIds) {
            if (!repository.agentExists(aid)) {
                return ServiceResult.Failure("VALIDATION", "unknown agent: $aid")
            }
        }
        // ONE_TO_ONE needs exactly one agent; GROUP and PROJECT_ROOM need at least one. Example: a
        // PROJECT_ROOM with no agents gets "a project_room needs at least one agent".
        when (req.type) {
            ConversationType.ONE_TO_ONE ->
                if (req.memberAgentIds.size != 1) {
                    return ServiceResult.Failure("VALIDATION", "a one-to-one chat needs exactly one agent")
                }
            ConversationType.GROUP, ConversationType.PROJECT_ROOM ->
                if (req.memberAgentIds.isEmpty()) {
                    return ServiceResult.Failure(
                        "VALIDATION",
                        "a ${req.type.name.lowercase()} needs at least one agent",
                    )
                }
        }
        // Unlike the Quick Chat branch, this path does no idempotency lookup of its own; the key
        // and fingerprint go to the repository, and its conflict exception is mapped below.
        val id = try {
            repository.createConversation(
                req.idempotencyKey,
                req.type,
                req.title,
                req.memberAgentIds,
                userId(),
                requestFingerprint = requestFingerprint,
                onCreated = onCreated,
            )
        } catch (conflict: ConversationIdempotencyConflict) {
            return ServiceResult.Failure("CONFLICT", checkNotNull(conflict.message))
        }
        broadcast(EventType.CONVERSATION_CREATED, EventPayload.ConversationCreated(id, req.type.name))
        return ServiceResult.Ok(id)
    }

    // Uses optimistic concurrency: the caller sends the revision it last saw, and the repository
    // update succeeds only if that revision still holds.
    fun updateQuickChatSettings(
        id: String,
        req: UpdateQuickChatSettingsRequest,
    ): ServiceResult<QuickChatSettingsDto> {
        // The conversation must be visible to the current user and be in Quick Chat mode before
        // the request body is checked.
        val conversation = repository.getConversation(id, userId())
            ?: return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        if (conversation.mode != ConversationMode.QUICK_CHAT) {
            return ServiceResult.Failure("STATE_CONFLICT", "conversation is not a Quick Chat")
        }
        // Revisions start at 1, so an expectedRevision of 0 or below can never match.
        if (req.expectedRevision < 1) {
            return ServiceResult.Failure("VALIDATION", "expectedRevision must be positive")
        }
        validateQuickChatConfiguration(req.configuration)?.let { return it }
        // A null title skips both title checks. A present title must be at most 120 characters
        // and, unlike titles elsewhere in this class, must not be blank.
        validateTitle(req.title)?.let { return it }
        if (req.title?.isBlank() == true) {
            return ServiceResult.Failure("VALIDATION", "Chat name must not be blank")
        }
        // A false result means the stored revision no longer equals expectedRevision, so the
        // client must reload before saving again.
        if (!repository.updateQuickChatSettings(
                id,
                req.expectedRevision,
                req.configuration,
                req.title,
            )
        ) {
            return ServiceResult.Failure("CONFLICT", "Quick Chat settings changed; reload before saving")
        }
        // The returned revision is computed here as expected + 1 rather than read back. Example:
        // expectedRevision 4 returns revision 5.
        val settings = QuickChatSettingsDto(
            revision = req.expectedRevision + 1L,
            configuration = req.configuration,
        )
        // pinned and muted are null because this update never touches them; title is null when the
        // request leaves it unset.
        broadcast(
            EventType.CONVERSATION_UPDATED,
            EventPayload.ConversationUpdated(
                conversationId = id,
                title = req.title,
                pinned = null,
                muted = null,
            ),
        )
        return ServiceResult.Ok(settings)
    }

    // Returns the first problem found, or null when the configuration is acceptable. The checks
    // run in this order: text lengths, identifier shape, a provider given without a model, then
    // model availability.
    private fun validateQuickChatConfiguration(
        configuration: QuickChatConfigurationDto,
    ): ServiceResult.Failure? {
        // The fields are checked in list order, and the first one over its limit is reported.
        // Length counts UTF-16 chars. Example: a tone of 300 chars gives "tone must be at most 256
        // characters".
        listOf(
            Triple("persona", configuration.persona, 2_000),
            Triple("role", configuration.role, 2_000),
            Triple("custom instructions", configuration.customInstructions, 16_000),
            Triple("tone", configuration.tone, 256),
            Triple("response style", configuration.responseStyle, 1_000),
            Triple("preferred format", configuration.preferredFormat, 1_000),
            Triple("purpose/context", configuration.purposeContext, 8_000),
        ).firstOrNull { it.second.length > it.third }?.let {
            return ServiceResult.Failure(
                "VALIDATION",
                "${it.first} must be at most ${it.third} characters",
            )
        }
        val model = configuration.preferredModelDefinitionId
        val provider = configuration.preferredProviderId
        // Null identifiers are skipped. A present identifier must be non-blank and at most 200
        // characters.
        if (listOfNotNull(model, provider).any { it.isBlank() || it.length > 200 }) {
            return ServiceResult.Failure(
                "VALIDATION",
                "model/provider identifiers must contain 1 to 200 characters",
            )
        }
        // A model without a provider is allowed; a provider without a model is not.
        if (provider != null && model == null) {
            return ServiceResult.Failure("VALIDATION", "select an explicit model for the preferred provider")
        }
        // The model check runs only when a model is set, and the provider may be null. Any
        // non-null message means UNAVAILABLE. With the constructor's default function, every
        // explicit model is refused.
        model?.let { quickChatModelFailure(it, provider) }?.let {
            return ServiceResult.Failure("UNAVAILABLE", it)
        }
        return null
    }

    // Existence is checked without the user; the repository update is scoped to the user, and a
    // false result is also reported as NOT_FOUND.
    fun updateConversation(
        id: String,
        req: UpdateConversationRequest,
    ): ServiceResult<Unit> {
        if (!repository.conversationExists(id)) {
            return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        }
        validateTitle(req.title)?.let { return it }
        if (!repository.updateConversation(id, userId(), req)) return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        // Exactly one event is sent per call. If archived is set, only the archive event and a
        // timeline marker follow, even when the request also changes title, pinned or muted.
        // Otherwise CONVERSATION_UPDATED carries those fields.
        req.archived?.let {
            broadcast(EventType.CONVERSATION_ARCHIVED, EventPayload.ConversationArchived(id, it))
            // Leaves a visible marker of the archive state change in the timeline.
            systemMarker(id, if (it) "Conversation archived" else "Conversation reopened")
        } ?: broadcast(
            EventType.CONVERSATION_UPDATED,
            EventPayload.ConversationUpdated(
                conversationId = id,
                title = req.title,
                pinned = req.pinned,
                muted = req.muted,
            ),
        )
        // The marker and the events come after the repository update, so a failed update produces
        // neither.
        return ServiceResult.Ok(Unit)
    }

    fun deleteConversation(id: String, req: DeleteConversationRequest): ServiceResult<Unit> {
        // Deletion needs an explicit confirmation and a key of 1 to 200 non-blank characters; all
        // other checks belong to the repository.
        if (!req.confirmed || req.idempotencyKey.isBlank() || req.idempotencyKey.length > 200) {
            return ServiceResult.Failure(
                "VALIDATION",
                "confirmed deletion and a valid idempotency key are required",
            )
        }
        // Every result value the repository can return maps to a ServiceResult here. Only DELETED
        // sends an event.
        return when (
            val result = repository.deleteConversation(
                id,
                userId(),
                req.idempotencyKey,
            )
        ) {
            ConversationDeleteResult.DELETED -> {
                broadcast(EventType.CONVERSATION_DELETED, EventPayload.ConversationDeleted(id))
                ServiceResult.Ok(Unit)
            }
            // A repeat with the same key reports success again without a second event.
            ConversationDeleteResult.REPLAYED -> ServiceResult.Ok(Unit)
            ConversationDeleteResult.NOT_FOUND ->
                ServiceResult.Failure("NOT_FOUND", "conversation not found")
            ConversationDeleteResult.CONFLICT ->
                ServiceResult.Failure("CONFLICT", "deletion key reused with a different conversation")
            // STATE_CONFLICT covers conditions the client can resolve, such as stopping the active
            // run first or archiving instead of deleting.
            ConversationDeleteResult.ACTIVE_RUN ->
                ServiceResult.Failure("STATE_CONFLICT", "stop the active response before deleting")
            ConversationDeleteResult.GOVERNED_REFERENCE ->
                ServiceResult.Failure(
                    "STATE_CONFLICT",
                    "governed execution records are retained; archive this conversation instead",
                )
            ConversationDeleteResult.UNAVAILABLE ->
                ServiceResult.Failure(
                    "UNAVAILABLE",
                    "conversation deletion requires the local desktop store",
                )
        }
    }

    // Null means the title is unchanged or absent. Blank titles pass this check. Example: a
    // 121-character title fails and a 120-character one passes.
    private fun validateTitle(title: String?): ServiceResult.Failure? =
        if (title != null && title.length > 120) {
            ServiceResult.Failure("VALIDATION", "conversation title must be at most 120 characters")
        } else {
            null
        }

    // Checks run in order: the conversation exists, the agent exists, then the conversation is not
    // a Quick Chat. The Quick Chat check applies only when the user-scoped lookup returns a
    // detail.
    fun addMember(conversationId: String, agentId: String): ServiceResult<Unit> {
        if (!repository.conversationExists(conversationId)) {
            return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        }
        if (!repository.agentExists(agentId)) {
            return ServiceResult.Failure("VALIDATION", "unknown agent: $agentId")
        }
        val conversation = repository.getConversation(conversationId, userId())
        if (conversation?.mode == ConversationMode.QUICK_CHAT) {
            return ServiceResult.Failure(
                "STATE_CONFLICT",
                "Quick Chat requires an explicit governed executive join",
            )
        }
        repository.addMember(conversationId, agentId)
        // The member id is built from the agent id. Example: agent "a1" is announced as member
        // "m-a1" of kind "AGENT".
        broadcast(
            EventType.MEMBER_ADDED,
            EventPayload.MemberAdded(conversationId, "m-$agentId", agentId, "AGENT"),
        )
        return ServiceResult.Ok(Unit)
    }

    // Unlike addMember, the agent id is not checked against known agents. The event uses the same
    // "m-" member id, so clients can match it to the earlier addition.
    fun removeMember(conversationId: String, agentId: String): ServiceResult<Unit> {
        if (!repository.conversationExists(conversationId)) {
            return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        }
        repository.removeMember(conversationId, agentId)
        broadcast(
            EventType.MEMBER_REMOVED,
            EventPayload.MemberRemoved(conversationId, "m-$agentId", agentId),
        )
        return ServiceResult.Ok(Unit)
    }

    // Runs persistMessage inside a repository transaction. createdMessageId is set only through
    // the callback on the new-message path, so replays and failures send no MESSAGE_POSTED event.
    fun postMessage(
        conversationId: String,
        req: PostMessageRequest,
        attachmentService: ConversationAttachmentStore? = null,
    ): ServiceResult<String> {
        var createdMessageId: String? = null
        val result = try {
            repository.transaction {
                persistMessage(conversationId, req, attachmentService) { createdMessageId = it }
            }
        } catch (failure: AttachmentLinkRejected) {
            // An attachment link refusal is thrown inside the transaction block and caught out
            // here as CONFLICT; every other failure returns as a ServiceResult from inside the
            // block.
            return ServiceResult.Failure("CONFLICT", checkNotNull(failure.message))
        }
        createdMessageId?.let { id ->
            broadcast(EventType.MESSAGE_POSTED, EventPayload.MessagePosted(id, conversationId, userId()))
        }
        return result
    }

    // The fixed message ensures the checkNotNull in postMessage always finds one.
    private class AttachmentLinkRejected : IllegalStateException(
        "attachment changed before sending; retry with the current selection"
    )

    // Checks run in order: key shape, conversation existence, archived state, body, assigned
    // agent, then the idempotency replay. After that come the append, the attachment links, the
    // idempotency record and finally the created callback.
    private fun persistMessage(
        conversationId: String,
        req: PostMessageRequest,
        attachmentService: ConversationAttachmentStore?,
        created: (String) -> Unit,
    ): ServiceResult<String> {
        if (req.idempotencyKey.isBlank() || req.idempotencyKey.length > 200) {
            return ServiceResult.Failure("VALIDATION", "idempotency key must contain 1 to 200 characters")
        }
        if (!repository.conversationExists(conversationId)) {
            return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        }
        val conversation = repository.getConversation(conversationId, userId())
        /**
         * Archived conversations accept no messages. If the user-scoped detail is null, this check
         * passes.
         */
        if (conversation?.archived == true) {
            return ServiceResult.Failure(
                "STATE_CONFLICT",
                "conversation is archived; reopen it to send messages",
            )
        }
        /**
         * A blank body is rejected even when attachments are present.
         */
        if (req.body.isBlank()) {
            return ServiceResult.Failure("VALIDATION", "message body is empty")
        }
        /**
         * An assigned agent must already be a member of this conversation.
         */
        req.assignedAgentId?.let { assigned ->
            if (!repository.isMember(conversationId, assigned)) {
                return ServiceResult.Failure("VALIDATION", "assigned agent is not a member of the conversation")
            }
        }
        /**
         * The fingerprint is taken with conversationId set to the path value, so identical
         * requests sent to two conversations get different fingerprints.
         */
        val fingerprint = Json.encodeToString(
            PostMessageRequest.serializer(),
            req.copy(conversationId = conversationId),
        )
        /**
         * A stored record is a valid replay only if it parses, names a message that still exists,
         * and that message is in this conversation and by this user. Its body must equal the new
         * body, and its fingerprint must be absent or equal. A record that does not parse counts
         * as a mismatch.
         */
        repository.idempotencyResult(req.idempotencyKey)?.let { prior ->
            val priorObj = runCatching { Json.parseToJsonElement(prior).jsonObject }.getOrNull()
            val priorId = priorObj?.get("messageId")?.jsonPrimitive?.content
            val priorBody = priorObj?.get("body")?.jsonPrimitive?.content
            val priorFingerprint = priorObj?.get("requestFingerprint")?.jsonPrimitive?.content
            val prior = priorId?.let { repository.messageById(it) }
            return if (prior != null &&
                priorBody == req.body &&
                prior.conversationId == conversationId &&
                prior.authorId == userId() &&
                (priorFingerprint == null || priorFingerprint == fingerprint)
            ) {
                ServiceResult.Ok(priorId)
            } else if (req.attachmentIds.isNotEmpty()) {
                val stores = attachmentService ?: return ServiceResult.Failure(
                    "UNAVAILABLE",
                    "attachment storage is not configured",
                )
                for (id in req.attachmentIds.distinct()) {
                    val attachment = stores.get(id, conversationId) ?: return ServiceResult.Failure(
                        "VALIDATION",
                        "attachment not found in this conversation",
                    )
                    // An attachment qualifies only if it is READY and not yet linked to any
                    // message.
                    if (attachment.state != AttachmentStateDto.READY || attachment.messageId != null) {
                        return ServiceResult.Failure(
                            "STATE_CONFLICT",
                            "attachment is unavailable or already linked to another message",
                        )
                    }
                }
                ServiceResult.Failure(
                    "VALIDATION",
                    "idempotency key reused with a different payload",
                )
            } else {
                ServiceResult.Failure("VALIDATION", "idempotency key reused with a different payload")
            }
        }
        /**
         * The sequence number is taken inside the same transaction as the append that uses it.
         */
        val seq = repository.nextSeq(conversationId)
        val messageId = "msg-${UUID.randomUUID()}"
        /**
         * attachmentsEnabled is true exactly when the request lists attachment ids.
         */
        val dto = MessageDto(
            id = messageId,
            conversationId = conversationId,
            authorId = userId(),
            authorKind = MemberKind.USER,
            authorName = "You",
            body = req.body,
            kind = MessageKind.HUMAN,
            mentions = req.mentions,
            withinNamespace = true,
            attachmentsEnabled = req.attachmentIds.isNotEmpty(),
            createdAt = Clock.System.now(),
        )
        repository.appendMessage(dto, seq)
        /**
         * Links are made after the append because they reference the new messageId. A missing
         * attachment service or any false result throws, so a message is never recorded as
         * complete with only some of its links made.
         */
        req.attachmentIds.distinct().forEach { id ->
            if (attachmentService?.linkToMessage(id, conversationId, messageId) != true) {
                throw AttachmentLinkRejected()
            }
        }
        /**
         * The replay check reads back messageId, body and requestFingerprint from this record; it
         * reads the conversation from the stored message instead.
         */
        val recorded = buildJsonObject {
            put("messageId", JsonPrimitive(messageId))
            put("body", JsonPrimitive(req.body))
            put("conversationId", JsonPrimitive(conversationId))
            put("requestFingerprint", JsonPrimitive(fingerprint))
        }
        /**
         * The key is recorded only after the message and all its links succeed.
         */
        repository.recordIdempotency(req.idempotencyKey, recorded.toString())
        created(messageId)
        return ServiceResult.Ok(messageId)
    }

    // The reader is resolved once, before the transaction. The validation and the update run
    // inside the transaction, and the event is sent after it.
    fun markRead(req: MarkReadRequest): ServiceResult<Unit> {
        val reader = userId()
        val marked = repository.transaction {
            if (!repository.conversationExists(req.conversationId)) {
                return@transaction ServiceResult.Failure("NOT_FOUND", "conversation not found")
            }
            // A null lastReadMessageId skips this check. A given id must name an existing message
            // in this same conversation.
            req.lastReadMessageId?.let { id ->
                if (repository.messageById(id)?.conversationId != req.conversationId) {
                    return@transaction ServiceResult.Failure(
                        "VALIDATION",
                        "read message does not belong to this conversation",
                    )
                }
            }
            // The repository returns the new read state, and its unreadCount and lastReadMessageId
            // fill the event below.
            ServiceResult.Ok(repository.markRead(req.conversationId, reader, req.lastReadMessageId))
        }
        // The transaction yields a ServiceResult. Only Ok broadcasts, and the caller receives Unit
        // instead of the read state.
        return when (marked) {
            is ServiceResult.Failure -> marked
            is ServiceResult.Ok -> {
                broadcast(
                    EventType.READ_STATE_CHANGED,
                    EventPayload.ReadStateChanged(
                        conversationId = req.conversationId,
                        unreadCount = marked.value.unreadCount,
                        lastReadMessageId = marked.value.lastReadMessageId,
                    ),
                )
                ServiceResult.Ok(Unit)
            }
        }
    }

    /** Appends a system message to the conversation timeline. */
    private fun systemMarker(conversationId: String, body: String) {
        // The marker takes the next sequence number, like a user message, and has author id
        // "system" and kind SYSTEM.
        val seq = repository.nextSeq(conversationId)
        repository.appendMessage(
            MessageDto(
                id = "msg-${UUID.randomUUID()}",
                conversationId = conversationId,
                authorId = "system",
                authorKind = MemberKind.USER,
                authorName = "System",
                body = body,
                kind = MessageKind.SYSTEM,
                withinNamespace = true,
                createdAt = Clock.System.now(),
            ),
            seq,
            true,
        )
    }

    // Each event is stamped with the time it is sent, not the time of the write it reports.
    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(
            EventEnvelope(
                type = type,
                occurredAt = Clock.System.now(),
                payload = payload,
            ),
        )
    }

    companion object {
        /**
         * Used as the user id when no userId supplier is given to the constructor.
         */
        const val DEFAULT_USER_ID = "user-local"
    }
}
