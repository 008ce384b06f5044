/*
 * Runs one streamed model reply for each Quick Chat request and records its lifecycle in storage
 * and in broadcast events. start validates the request under admissionLock, resolves and prepares
 * a model, stores the run and an empty response message in one transaction, then launches a lazy
 * coroutine that appends each streamed delta to both records. A run ends as completed or failed in
 * stream/fail, as cancelled in stop, or as interrupted in shutdownAndJoin and
 * recoverInterruptedRuns. Each run's Control is shared by these paths: its monitor serialises
 * their writes, and its cancelled flag stops the coroutine from overwriting a state that stop or
 * shutdown has already set.
 */
package app.host.conversation

import app.host.account.PersonalExecutionDeniedException
import app.host.persistence.ConversationRepository
import app.host.persistence.QuickChatRunRepository
import app.host.provider.ModelStreamEvent
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.ExecutiveMessageProvenanceDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.ModelResponseProvenanceDto
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.QuickChatSettingsDto
import app.shared.domain.MemberKind
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import org.slf4j.LoggerFactory

class QuickChatResponseRuntime(
    private val conversations: ConversationRepository,
    private val runs: QuickChatRunRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val resolveModel: (definitionId: String, providerId: String?) -> ModelResolution,
    private val modelCallFailure: (String) -> String?,
    private val userId: () -> String,
    private val prepareExecution: (conversationId: String, runId: String, model: ModelResolution.Available) -> ModelResolution =
        { _, _, model -> model },
    private val onInterrupted: (QuickChatRunDto) -> Unit = {},
    private val onCompleted: (conversationId: String, triggerMessageId: String, responseMessageId: String) -> Unit = { _, _, _ -> },
    private val applicationDefaultModel: () -> String? = { null },
) {
    private val logger = LoggerFactory.getLogger(QuickChatResponseRuntime::class.java)
    // Per-run handle held in active. Once cancelled is set under this object's monitor, stream and
    // fail skip every later chunk or terminal write, so a cancelled or interrupted state stays
    // final.
    private class Control {
        lateinit var job: Job
        var cancelled = false
    }
    // SupervisorJob keeps one run's failure from cancelling other runs. The IO dispatcher suits
    // the synchronous repository calls made inside each stream.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val admissionLock = Any()
    // Maps a run id to its Control only while that run's coroutine has not finished; stop uses it
    // to find the lock and job of a live run.
    private val active = ConcurrentHashMap<String, Control>()
    // Read and written only under admissionLock, so once shutdown sets it no later start or
    // whileInactive call gets past its first check.
    private var shuttingDown = false

    // The idempotency replay runs before any conversation check. A retried request with the same
    // key, conversation and trigger gets back the stored run whatever its status, for example an
    // already completed run, instead of starting a second one.
    fun start(conversationId: String, triggerId: String, key: String): ServiceResult<QuickChatRunDto> = synchronized(admissionLock) {
        if (shuttingDown) return ServiceResult.Failure("UNAVAILABLE", "Quick Chat runtime is stopping")
        if (key.isBlank() || key.length > 200) return ServiceResult.Failure("VALIDATION", "idempotency key must contain 1 to 200 characters")
        if (runs.wasKeyDeleted(key)) return ServiceResult.Failure("CONFLICT", "response key belongs to a deleted conversation")
        runs.byKey(key)?.let {
            return if (it.conversationId == conversationId && it.triggerMessageId == triggerId) ServiceResult.Ok(it)
            else ServiceResult.Failure("CONFLICT", "response key reused with a different message")
        }
        val quickChat = conversations.getConversation(conversationId, userId()) ?: return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        if (quickChat.mode != ConversationMode.QUICK_CHAT || quickChat.archived) return ServiceResult.Failure("STATE_CONFLICT", "an open Quick Chat is required")
        // This check and the later insert both run under admissionLock, so two concurrent starts
        // for one conversation cannot both pass it.
        if (runs.active(conversationId) != null) return ServiceResult.Failure("STATE_CONFLICT", "a response is already active")
        val trigger = conversations.messageById(triggerId) ?: return ServiceResult.Failure("NOT_FOUND", "trigger message not found")
        if (trigger.conversationId != conversationId || trigger.authorId != userId() || trigger.kind != MessageKind.HUMAN) return ServiceResult.Failure("VALIDATION", "trigger must be this user's message in this chat")
        // A Quick Chat without settings throws IllegalStateException here instead of returning a
        // Failure.
        val originalSettings = checkNotNull(quickChat.quickChatSettings)
        // The chat's own preferred model takes priority, and the application default is used only
        // when the chat has none; with neither, start fails.
        val explicitModel = originalSettings.configuration.preferredModelDefinitionId
            ?: applicationDefaultModel()
            ?: return ServiceResult.Failure("UNAVAILABLE", "choose an authorised model before sending")
        val model = when (val resolved = resolveModel(explicitModel, originalSettings.configuration.preferredProviderId)) {
            is ModelResolution.Available -> resolved
            is ModelResolution.Unavailable -> return ServiceResult.Failure("UNAVAILABLE", resolved.reason)
        }
        // The resolver must return exactly the requested definition. A provider is checked only
        // when one was preferred: a preference of def-a with no provider, resolved to def-a on any
        // provider, is accepted.
        if (model.definitionId != explicitModel ||
            originalSettings.configuration.preferredProviderId?.let { it != model.providerId } == true
        ) {
            return ServiceResult.Failure("UNAVAILABLE", "resolved model/provider does not match the explicit selection")
        }
        // When the model came from the application default, only this run's copy of the settings
        // records the resolved model and provider; the conversation's stored settings are not
        // changed here.
        val settings = if (originalSettings.configuration.preferredModelDefinitionId == null) {
            originalSettings.copy(configuration = originalSettings.configuration.copy(
                preferredModelDefinitionId = model.definitionId,
                preferredProviderId = model.providerId,
            ))
        } else originalSettings
        val context = conversations.contextBefore(conversationId, triggerId)
        val prompt = effectivePrompt(settings, trigger, context)
        // effectivePrompt caps the transcript at 16,000 characters, but persona, instructions and
        // the trigger body are not capped, so the whole prompt can still exceed 64,000.
        if (prompt.length > 64_000) return ServiceResult.Failure("VALIDATION", "Quick Chat execution context is too large")
        modelCallFailure(prompt)?.let { return ServiceResult.Failure("UNAVAILABLE", it) }
        // The id is created before prepareExecution because that callback receives it. Any
        // exception other than PersonalExecutionDeniedException propagates out of start.
        val runId = "model-run-${UUID.randomUUID()}"
        val prepared = try {
            prepareExecution(conversationId, runId, model)
        } catch (exception: PersonalExecutionDeniedException) {
            return ServiceResult.Failure(exception.code, exception.message)
        }
        val preparedModel = when (prepared) {
            is ModelResolution.Available -> prepared
            is ModelResolution.Unavailable -> return ServiceResult.Failure("UNAVAILABLE", prepared.reason)
        }
        val historicalExecutive = preparedModel.executiveProvenance
        // With an Executive joined, the prepared model must carry the same join. With no join, any
        // provenance is accepted.
        if (quickChat.executiveJoin != null && historicalExecutive?.join != quickChat.executiveJoin) {
            return ServiceResult.Failure("UNAVAILABLE", "the joined Executive execution authority is unavailable")
        }
        val run = QuickChatRunDto(runId, conversationId, triggerId, "msg-${UUID.randomUUID()}", preparedModel.definitionId, preparedModel.modelId, preparedModel.name, preparedModel.providerId, preparedModel.providerLabel, preparedModel.location, AgentRunStatusDto.STREAMING, settings, Clock.System.now(), executiveProvenance = historicalExecutive)
        // The run row and the empty response message are written together. The message's author is
        // the Executive when provenance is present, otherwise the model definition.
        runs.transaction {
            runs.insert(run, key)
            conversations.appendMessage(MessageDto(
                run.responseMessageId,
                conversationId,
                historicalExecutive?.join?.executiveId ?: preparedModel.definitionId,
                if (historicalExecutive == null) MemberKind.MODEL else MemberKind.EXECUTIVE,
                historicalExecutive?.join?.executiveName ?: preparedModel.name,
                null,
                if (historicalExecutive == null) MessageKind.MODEL else MessageKind.EXECUTIVE,
                "",
                null,
                null,
                false,
                preparedModel.modelId,
                preparedModel.name,
                preparedModel.location == ExecutionLocation.LOCAL,
                false,
                false,
                null,
                run.startedAt,
                ModelResponseProvenanceDto(run.id, preparedModel.definitionId, preparedModel.providerId, preparedModel.providerLabel, settings.revision),
                executiveProvenance = historicalExecutive,
            ), conversations.nextSeq(conversationId))
        }
        val control = Control()
        // The job starts lazily so it cannot finish, and run its removal from active, before the
        // Control is registered. This also keeps chunk events from being published before
        // MESSAGE_POSTED and the first state event.
        control.job = scope.launch(start = CoroutineStart.LAZY) { stream(run, preparedModel, prompt, control) }
        active[run.id] = control
        // The two-argument remove deletes the entry only if it still maps to this Control.
        control.job.invokeOnCompletion { active.remove(run.id, control) }
        publish(EventType.MESSAGE_POSTED, EventPayload.MessagePosted(run.responseMessageId, conversationId, historicalExecutive?.join?.executiveId ?: preparedModel.definitionId))
        publishState(run)
        control.job.start()
        return ServiceResult.Ok(run)
    }

    // Each non-empty delta is appended, raises chunkSeq by one, and is stored in the run and the
    // message in one transaction before its chunk event is published. Empty deltas are dropped
    // without using a sequence number.
    private suspend fun stream(initial: QuickChatRunDto, model: ModelResolution.Available, prompt: String, control: Control) {
        var run = initial
        val body = StringBuilder()
        try {
            model.stream(prompt).collect { event ->
                currentCoroutineContext().ensureActive()
                synchronized(control) {
                    // Holding the control lock excludes stop and shutdown during a write. After
                    // cancellation, return@collect skips each remaining event until job
                    // cancellation ends the flow.
                    if (control.cancelled || !control.job.isActive) return@collect
                    when (event) {
                        is ModelStreamEvent.Text -> event.delta.takeIf { it.isNotEmpty() }?.let {
                            // The limit applies to the accumulated body: with 1,048,570 characters
                            // stored, a 10-character delta throws and the run fails with the
                            // generic message.
                            if (body.length + it.length > MAX_RESPONSE_LENGTH) error("Quick Chat response exceeds the supported size")
                            body.append(it)
                            run = run.copy(chunkSeq = run.chunkSeq + 1)
                            runs.transaction {
                                runs.update(run, body.toString())
                                conversations.updateMessageBody(run.responseMessageId, body.toString())
                            }
                            publish(EventType.MODEL_RESPONSE_CHUNK, EventPayload.ModelResponseChunk(run.id, run.conversationId, run.responseMessageId, run.chunkSeq, it))
                        }
                        is ModelStreamEvent.Usage -> {
                            // Usage counts are stored on the run, but no event is published for
                            // them.
                            run = run.copy(usage = event.counts)
                            runs.update(run, body.toString())
                        }
                    }
                }
            }
            currentCoroutineContext().ensureActive()
            // A body of only whitespace also counts as no response and fails the run.
            if (body.isBlank()) error("provider completed without a response")
            synchronized(control) {
                if (!control.cancelled) {
                    run = run.copy(status = AgentRunStatusDto.COMPLETED, endedAt = Clock.System.now())
                    runs.update(run, body.toString())
                    publishState(run)
                    publish(EventType.MESSAGE_UPDATED, EventPayload.MessageUpdated(run.responseMessageId, run.conversationId))
                }
            }
        } catch (exception: CancellationException) {
            // When the job itself was cancelled by stop or shutdown, the exception is rethrown and
            // the run keeps the state they wrote. A CancellationException thrown while the
            // coroutine is still active, for example by the provider, is treated as a failure.
            if (!currentCoroutineContext().isActive) throw exception
            fail(run, body.toString(), control, exception)
        } catch (exception: Exception) {
            fail(run, body.toString(), control, exception)
        }
        // run is reassigned only in the success branch, because fail never changes it, so
        // onCompleted runs only for completed runs.
        if (run.status == AgentRunStatusDto.COMPLETED) {
            // A failure here is logged and leaves the completed run unchanged.
            try { onCompleted(run.conversationId, run.triggerMessageId, run.responseMessageId) }
            catch (exception: Exception) { logger.error("Quick Chat completion metadata failed for completed run {}", run.id, exception) }
        }
    }

    // Does nothing when the run was already cancelled, so CANCELLED or INTERRUPTED is never
    // replaced by FAILED. The full exception is logged, but only the two denial types expose their
    // codes in the public reason.
    private fun fail(run: QuickChatRunDto, body: String, control: Control, failure: Exception) {
        synchronized(control) { if (!control.cancelled) {
            logger.error("Quick Chat model execution failed for run {}", run.id, failure)
            val publicError = when (failure) {
                is ExecutiveChatAuthorityDeniedException -> "Executive authority is unavailable: ${failure.code}"
                is PersonalExecutionDeniedException -> "${failure.code}: ${failure.message}"
                else -> "Model execution failed; check provider status or retry"
            }
            val failed = run.copy(status = AgentRunStatusDto.FAILED, endedAt = Clock.System.now(), failureReason = publicError)
            // The partial body streamed so far is stored with the failed run.
            runs.update(failed, body)
            publishState(failed)
            publish(EventType.MESSAGE_UPDATED, EventPayload.MessageUpdated(run.responseMessageId, run.conversationId))
        }}
    }

    // Returns Ok for a run that is already cancelled, so repeated stops succeed. Any other
    // terminal status is a conflict, and the key gets the same 1-to-200 length check as in start.
    fun stop(conversationId: String, runId: String, key: String): ServiceResult<Unit> {
        if (key.isBlank() || key.length > 200) return ServiceResult.Failure("VALIDATION", "idempotency key must contain 1 to 200 characters")
        // A live run is locked on its Control so the stop cannot interleave with a chunk write.
        // Otherwise admissionLock is used.
        val control = active[runId]; val lock = control ?: admissionLock
        synchronized(lock) {
            val run = runs.byId(runId) ?: return ServiceResult.Failure("NOT_FOUND", "response run not found")
            if (run.conversationId != conversationId) return ServiceResult.Failure("VALIDATION", "response belongs to another conversation")
            if (run.status == AgentRunStatusDto.CANCELLED) return ServiceResult.Ok(Unit)
            if (run.status !in ACTIVE_STATUSES) return ServiceResult.Failure("STATE_CONFLICT", "response is already terminal")
            // The flag is set before the job is cancelled, while the lock is held, so any pending
            // chunk or terminal write in stream sees it and is skipped.
            control?.let { it.cancelled = true; it.job.cancel() }
            val cancelled = run.copy(status = AgentRunStatusDto.CANCELLED, endedAt = Clock.System.now())
            // The partial body is read back from storage so the cancelled run keeps the text
            // streamed before the stop.
            runs.update(cancelled, runs.partial(runId))
            publishState(cancelled)
        }
        return ServiceResult.Ok(Unit)
    }

    fun activeRun(conversationId: String): QuickChatRunDto? = runs.active(conversationId)
    fun activeRunCount(): Int = runs.activeCount()

    /** Runs [action] under the admission lock, only while no response is active in the conversation. */
    fun <T> whileInactive(conversationId: String, action: () -> ServiceResult<T>): ServiceResult<T> =
        synchronized(admissionLock) {
            // Lets other operations change a conversation without racing start, which checks and
            // inserts under the same lock.
            when {
                shuttingDown -> ServiceResult.Failure("UNAVAILABLE", "Quick Chat runtime is stopping")
                runs.active(conversationId) != null -> ServiceResult.Failure(
                    "STATE_CONFLICT",
                    "stop the active response before modifying this conversation",
                )
                else -> action()
            }
        }
    fun getRun(conversationId: String, runId: String): ServiceResult<QuickChatRunDto> {
        val run = runs.byId(runId) ?: return ServiceResult.Failure("NOT_FOUND", "response run not found")
        return if (run.conversationId == conversationId) ServiceResult.Ok(run) else ServiceResult.Failure("NOT_FOUND", "response run not found in this conversation")
    }

    /** Marks runs left unfinished by a previous process as interrupted; they are not resumed. */
    fun recoverInterruptedRuns() {
        // Each run returned by interruptible() keeps its stored partial body, is passed to
        // onInterrupted, and then gets a state event.
        runs.interruptible().forEach { predecessor ->
            val interrupted = predecessor.copy(status = AgentRunStatusDto.INTERRUPTED, endedAt = Clock.System.now())
            runs.update(interrupted, runs.partial(predecessor.id))
            onInterrupted(interrupted)
            publishState(interrupted)
        }
    }

    // The shutdown flag, the interrupted marking and the job cancellation all happen under
    // admissionLock. Joining happens after the lock is released, because it suspends.
    suspend fun shutdownAndJoin(timeoutMillis: Long = 2_000) {
        // A timeout of zero or less throws IllegalArgumentException.
        require(timeoutMillis > 0) { "shutdown timeout must be positive" }
        val jobs = synchronized(admissionLock) {
            shuttingDown = true
            active.map { (runId, control) ->
                synchronized(control) {
                    control.cancelled = true
                    // Runs that have already reached a terminal status keep it, and only the flag
                    // and the job cancellation apply to them.
                    runs.byId(runId)?.takeIf { it.status in ACTIVE_STATUSES }?.let { run ->
                        val interrupted = run.copy(status = AgentRunStatusDto.INTERRUPTED, endedAt = Clock.System.now())
                        runs.update(interrupted, runs.partial(runId)); publishState(interrupted)
                    }
                    control.job.cancel(); control.job
                }
            }.also { scope.cancel() }
        }
        // Waits at most timeoutMillis for the cancelled jobs to finish.
        if (withTimeoutOrNull(timeoutMillis) { jobs.forEach { it.join() } } == null) {
            // Runs that did not finish in time stay recorded as INTERRUPTED, because their
            // Controls are already flagged.
            logger.warn("Quick Chat shutdown exceeded {}ms; unfinished runs remain interrupted", timeoutMillis)
        }
    }

    // The event carries only the status name, not the body or the failure reason.
    private fun publishState(run: QuickChatRunDto) = publish(EventType.MODEL_RESPONSE_STATE_CHANGED,
        EventPayload.ModelResponseStateChanged(run.id, run.conversationId, run.status.name))
    private fun publish(type: EventType, payload: EventPayload) = broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))

    // Result of resolving or preparing a model. Available carries the stream function that start
    // later hands to stream, and Unavailable carries the reason returned to the caller.
    sealed interface ModelResolution {
        data class Available(
            val definitionId: String,
            val modelId: String,
            val name: String,
            val providerId: String,
            val providerLabel: String,
            val location: ExecutionLocation,
            val providerType: ProviderType? = null,
            val executiveProvenance: ExecutiveMessageProvenanceDto? = null,
            val stream: suspend (String) -> Flow<ModelStreamEvent>,
        ) : ModelResolution
        data class Unavailable(val reason: String) : ModelResolution
    }

    companion object {
        /**
         * Upper bound, in characters, on the accumulated response body, checked before each
         * append.
         */
        private const val MAX_RESPONSE_LENGTH = 1_048_576
        /**
         * Statuses that stop and shutdownAndJoin treat as still cancellable or interruptible.
         */
        private val ACTIVE_STATUSES = setOf(AgentRunStatusDto.STARTING, AgentRunStatusDto.STREAMING, AgentRunStatusDto.STOPPING)
        /**
         * Keeps the last 64 history messages, labels user lines "User" and other lines with the
         * author's name, then keeps only the last 16,000 characters, which can cut the oldest kept
         * line mid-text. For example, 100 prior messages leave messages 37 to 100 before the
         * character cut.
         */
        fun effectivePrompt(settings: QuickChatSettingsDto, trigger: MessageDto, history: List<MessageDto>): String {
            val configuration = settings.configuration
            val transcript = history.takeLast(64)
                .joinToString("\n") { "${if (it.authorKind == MemberKind.USER) "User" else it.authorName}: ${it.body}" }
                .takeLast(16_000)
            return buildString {
                appendLine("You are responding directly in an agentless Quick Chat.")
                appendLine("Chat preferences grant no governed executive identity or authority.")
                appendLine("Attachments are references only unless their actual content is present in this request.")
                appendLine("Persisted chat configuration, revision ${settings.revision}:")
                appendLine("Persona: ${configuration.persona}"); appendLine("Role: ${configuration.role}")
                appendLine("Custom instructions: ${configuration.customInstructions}")
                appendLine("Tone: ${configuration.tone}"); appendLine("Response style: ${configuration.responseStyle}")
                appendLine("Preferred format: ${configuration.preferredFormat}")
                appendLine("Purpose/context: ${configuration.purposeContext}")
                // The "Prior conversation" header is left out when there is no earlier message.
                if (transcript.isNotEmpty()) appendLine("Prior conversation:\n$transcript")
                append("Latest user message: ${trigger.body}")
            }
        }
    }
}
