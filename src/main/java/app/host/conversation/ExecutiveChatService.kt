/*
 * Lets a user bring a canonical Executive into an open, user-owned Quick Chat with no Agents,
 * lists which Executives a business may bring, and runs the admitted Executive's replies as a
 * governed model stream. Each path repeats the same checks: requireOpenChat for the conversation,
 * scopeDenial for the customer, validAuthority for the remote authority snapshot, then
 * lifecycleDenial and modeDenial locally. join stores an admission record that carries manifest
 * and policy hashes. prepareExecution and currentAdmission compare those hashes with the live
 * definitions, so a changed Executive needs a new join. governedStream drives a work item through
 * the executor, relays model chunks as tokens and writes a completion or failure receipt;
 * recoverInterrupted closes work that a restart left open.
 */
package app.host.conversation

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.BusinessCommercialAuthorizationSnapshot
import app.host.executive.CanonicalExecutiveRuntimeDefinition
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ExecutionStateService
import app.host.executive.ModelRoutingService
import app.host.executive.WorkItemExecutorService
import app.host.model.ModelAdapter
import app.host.persistence.ConversationRepository
import app.host.persistence.ExecutiveChatJoinConflict
import app.host.persistence.ExecutiveChatJoinRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.RemoteConversationScope
import app.host.provider.ModelStreamEvent
import app.host.security.ApprovalBindingStore
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ExecutiveChatBusinessDto
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.ExecutiveChatOptionDto
import app.shared.contracts.http.ExecutiveChatOptionsDto
import app.shared.contracts.http.ExecutiveChatScope
import app.shared.contracts.http.ExecutiveMessageProvenanceDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.OperationsCallAdmissionGateway
import app.shared.contracts.http.QuickChatRunDto
import app.shared.domain.ExecutiveStatus
import app.shared.domain.Id
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItemStatus

import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import org.slf4j.LoggerFactory

/**
 * The default customerConversationScope throws, so every conversation-bound call (options, join,
 * the stream checks) fails unless the host supplies a real scope lookup. customerDirectory never
 * calls it, because it receives its scope directly.
 */
class ExecutiveChatService(
    private val conversations: ConversationRepository, private val joins: ExecutiveChatJoinRepository,
    internal val authority: ExecutiveChatAuthority, private val executives: ExecutiveRepository,
    private val states: ExecutionStateService, private val approvalStore: ApprovalBindingStore?,
    private val operatingModeAuthority: (app.shared.domain.WorkItem, String) -> app.shared.domain.ExecutiveModeDecision,
    /** Resolves the model adapter for a routed model id. */
    private val resolveAdapter: (modelId: String) -> ModelAdapter?, private val bootstrap: () -> Unit,
    private val whileInactive: (String, () -> ServiceResult<ExecutiveChatJoinDto>) -> ServiceResult<ExecutiveChatJoinDto>,
    private val broadcaster: RealtimeBroadcaster, private val userId: () -> String,
    val developmentFinancial: () -> Boolean = { false },
    /** Host-bound customer scope of a conversation. */
    private val customerConversationScope: (String) -> RemoteConversationScope = {
        throw IllegalStateException("Executive Chat requires the normal authenticated customer runtime")
    },
    /** Optional OperationsCall admission gateway. */
    private val callAdmissionGateway: OperationsCallAdmissionGateway? = null,
) {
    // encodeDefaults keeps fields that are left at their default values in the join request
    // fingerprint and in the manifest and policy hashes, so two requests that differ only in a
    // default still serialize identically and a changed default still changes the hash.
    private val json = Json { encodeDefaults = true }
    internal val logger = LoggerFactory.getLogger(ExecutiveChatService::class.java)
    // Routing looks up each Executive's manifest in the canonical registry; an id missing from the
    // registry gives the router a null manifest.
    private val routing = ModelRoutingService { CanonicalExecutiveRuntimeRegistry.definition(it)?.manifest }

    // The chat must pass requireOpenChat before the conversation's customer scope is resolved, so
    // a missing or non-Quick-Chat conversation fails with NOT_FOUND or STATE_CONFLICT rather than
    // reaching the scope lookup.
    suspend fun options(conversationId: String, tenantId: String?): ServiceResult<ExecutiveChatOptionsDto> {
        requireOpenChat(conversationId)?.let { return it }
        return readOptions(conversationId, tenantId, customerConversationScope(conversationId))
    }

    suspend fun customerDirectory(scope: RemoteConversationScope): ServiceResult<ExecutiveChatOptionsDto> =
        readOptions(null, scope.tenantId, scope)

    private suspend fun readOptions(
        conversationId: String?, tenantId: String?, customerScope: RemoteConversationScope?,
    ): ServiceResult<ExecutiveChatOptionsDto> {
        // Without a conversation, the only source of customer scope is the caller, so a call with
        // neither is refused outright.
        if (conversationId == null && customerScope == null)
            return ServiceResult.Failure("UNAVAILABLE", "verified customer scope is required")
        // An explicit tenantId wins over the scope's tenant. For example, with tenantId null and a
        // scope for tenant "t1", selectedTenantId is "t1".
        val selectedTenantId = tenantId ?: customerScope?.tenantId
        selectedTenantId?.let { readOptionsDenial(conversationId, customerScope, it) }?.let { return it }
        val businessesResult = authority.businesses()
        if (businessesResult is AccountAuthControlPlaneResult.Failure) {
            // A 401 from authority is reported as a successful empty listing with authRequired
            // set. Any other control-plane failure becomes UNAVAILABLE.
            return if (businessesResult.status == 401) ServiceResult.Ok(
                ExecutiveChatOptionsDto(emptyList(), authRequired = true, reason = businessesResult.code),
            ) else ServiceResult.Failure("UNAVAILABLE", "Executive authority is unavailable: ${businessesResult.code}")
        }
        // Only Success can reach this cast. A business is listed only if it is an active BUSINESS
        // tenant where the caller holds a role and, when a customer scope is present, only if it
        // is that scope's tenant.
        val businesses = (businessesResult as AccountAuthControlPlaneResult.Success).value
            .filter { it.tenantType == "BUSINESS" && it.status == "ACTIVE" && it.role != null
                && (customerScope == null || it.tenantId == customerScope.tenantId)
            }
            .map { ExecutiveChatBusinessDto(it.tenantId, it.name) }
        // With no tenant to select, the result lists businesses only and carries no Executive
        // options. The membership reason is set only when the list is empty.
        if (selectedTenantId == null) return ServiceResult.Ok(
            ExecutiveChatOptionsDto(businesses,
                reason = if (businesses.isEmpty()) "ACTIVE_BUSINESS_MEMBERSHIP_REQUIRED" else null),
        )
        if (businesses.none { it.tenantId == selectedTenantId }) {
            // A customer-directory read lists nothing for an unknown business instead of failing.
            return if (conversationId != null)
                // A read bound to a conversation refuses a tenant the caller is not an active
                // member of, whereas the directory read returns an empty list.
                ServiceResult.Failure("FORBIDDEN", "an active BUSINESS membership is required")
            else ServiceResult.Ok(ExecutiveChatOptionsDto(emptyList(),
                reason = "ACTIVE_BUSINESS_MEMBERSHIP_REQUIRED"))
        }
        // One authority call covers every canonical definition. Its decisions and gates are
        // expected in the same order as this list, and each correlation id is suffixed with ":"
        // plus the Executive id.
        val definitions = CanonicalExecutiveRuntimeRegistry.definitions
        val correlation = "exec-options-${UUID.randomUUID()}"
        val authorisationResult = authority.authorise(selectedTenantId, definitions.map { it.manifest.id }, correlation)
        if (authorisationResult is AccountAuthControlPlaneResult.Failure) {
            return ServiceResult.Failure("UNAVAILABLE", "Executive authority is unavailable: ${authorisationResult.code}")
        }
        val authorisation = (authorisationResult as AccountAuthControlPlaneResult.Success).value
        if (!validAuthority(authorisation, selectedTenantId, definitions.map { it.manifest.id }, correlation)) {
            return ServiceResult.Failure("UNAVAILABLE", "Executive authority returned inconsistent scope")
        }
        // Second scope check, now bound to the account id that authority returned.
        readOptionsDenial(conversationId, customerScope, selectedTenantId, authorisation.accountId)?.let { return it }
        // Available requires every remote and local check to pass. The reason gives local denials
        // first, then in order: approval required, the decision's reason code, the gate's denial
        // reason, and the security override. For example, an allowed decision with a gate denied
        // as "X" gives available=false and reason "X". Unavailable options are dropped only in the
        // directory read.
        val dtos = definitions.mapIndexed { index, definition ->
            val decision = authorisation.decisions[index]; val gate = authorisation.gates[index]
            // Local lifecycle state is checked before operating mode, and either one overrides any
            // remote reason.
            val localDenial = lifecycleDenial(definition.manifest.id) ?: modeDenial(definition, selectedTenantId)
            ExecutiveChatOptionDto(
                definition.manifest.id, definition.manifest.name, definition.manifest.title, definition.manifest.department,
                definition.manifest.version, definition.authorityPolicy.version,
                available = decision.allowed && !decision.approvalRequired && gate.allowed && !gate.securityOverrideActive && localDenial == null,
                reason = localDenial ?: when {
                    decision.approvalRequired -> "GOVERNED_APPROVAL_REQUIRED"
                    !decision.allowed -> decision.reasonCode.name
                    !gate.allowed -> gate.denialReason
                    gate.securityOverrideActive -> "SECURITY_OVERRIDE_ACTIVE"
                    else -> null
                },
            )
        }.filter { conversationId != null || it.available }
        return ServiceResult.Ok(
            ExecutiveChatOptionsDto(
                businesses = businesses,
                options = dtos,
                selectedBusinessTenantId = selectedTenantId,
            ),
        )
    }

    /**
     * Admits a canonical Executive to the conversation after explicit context-sharing consent
     * and a fresh account-auth authority check.
     */
    suspend fun join(conversationId: String, request: BringExecutiveRequest): ServiceResult<ExecutiveChatJoinDto> {
        // The request needs explicit consent and an idempotency key that is non-blank and at most
        // 200 characters long.
        if (!request.confirmedShareContext || request.idempotencyKey.isBlank() || request.idempotencyKey.length > 200)
            return ServiceResult.Failure("VALIDATION", "explicit context-sharing consent and a valid join key are required")
        requireOpenChat(conversationId)?.let { return it }
        scopeDenial(conversationId, request.businessTenantId)?.let { return it }
        val definition = CanonicalExecutiveRuntimeRegistry.definition(request.executiveId)
            ?: return ServiceResult.Failure("VALIDATION", "choose a canonical Executive, not an Agent or persona")
        lifecycleDenial(request.executiveId)?.let { return ServiceResult.Failure("FORBIDDEN", it) }
        modeDenial(definition, request.businessTenantId)?.let { return ServiceResult.Failure("FORBIDDEN", it) }
        // The fingerprint is the conversation id plus the full serialized request. It is stored
        // with the key by insert and handed to replay together with the key.
        val fingerprint = conversationId + ":" + json.encodeToString(BringExecutiveRequest.serializer(), request)
        val correlation = "exec-join-${UUID.randomUUID()}"
        val authorisationResult = authority.authorise(request.businessTenantId, listOf(request.executiveId), correlation)
        if (authorisationResult is AccountAuthControlPlaneResult.Failure) {
            return ServiceResult.Failure("UNAVAILABLE", "Executive authority is unavailable: ${authorisationResult.code}")
        }
        val authorisation = (authorisationResult as AccountAuthControlPlaneResult.Success).value
        if (!validAuthority(authorisation, request.businessTenantId, listOf(request.executiveId), correlation))
            return ServiceResult.Failure("UNAVAILABLE", "Executive authority is not bound to the selected customer business")
        scopeDenial(conversationId, request.businessTenantId, authorisation.accountId)?.let { return it }
        val decision = authorisation.decisions.single(); val gate = authorisation.gates.single()
        // Any one denial blocks admission. The message prefers the gate's denial reason and falls
        // back to the decision's reason code.
        if (!decision.allowed || decision.approvalRequired || !gate.allowed || gate.securityOverrideActive)
            return ServiceResult.Failure("FORBIDDEN", "Executive admission denied: ${gate.denialReason ?: decision.reasonCode.name}")
        return whileInactive(conversationId) {
            var markerId: String? = null
            conversations.transaction {
                requireOpenChat(conversationId)?.let { return@transaction it }
                scopeDenial(conversationId, request.businessTenantId, authorisation.accountId)?.let { return@transaction it }
                lifecycleDenial(request.executiveId)?.let { return@transaction ServiceResult.Failure("FORBIDDEN", it) }
                modeDenial(definition, request.businessTenantId)?.let { return@transaction ServiceResult.Failure("FORBIDDEN", it) }
                try {
                    // A replayed join is returned only if it belongs to the same account and
                    // business as the fresh authorisation; otherwise it is refused. A replay also
                    // leaves markerId null, so no events are published for it.
                    joins.replay(request.idempotencyKey, fingerprint)?.let {
                        return@transaction if (it.accountId == authorisation.accountId &&
                            it.businessTenantId == authorisation.business.tenantId) ServiceResult.Ok(it)
                        else ServiceResult.Failure("FORBIDDEN", "Executive admission belongs to a different customer")
                    }
                    // sequence is one less than nextSeq. The join records it as
                    // joinedAfterConversationSeq and the marker message goes at sequence + 1. For
                    // example, if nextSeq returns 8, the join is after 7 and the marker is written
                    // at 8.
                    val sequence = conversations.nextSeq(conversationId) - 1
                    val now = kotlinx.datetime.Clock.System.now()
                    // Besides the ids, the record pins the manifest and policy versions and hashes
                    // that prepareExecution and currentAdmission later compare. The authorisation
                    // fingerprint hashes the conversation, account, tenant, Executive, scope and
                    // sequence.
                    val join = ExecutiveChatJoinDto(
                        id = "exec-join-" + UUID.randomUUID(), conversationId = conversationId,
                        executiveId = definition.manifest.id, executiveName = definition.manifest.name,
                        executiveTitle = definition.manifest.title, businessTenantId = authorisation.business.tenantId,
                        businessName = authorisation.business.name, accountId = authorisation.accountId,
                        scope = ExecutiveChatScope.CONVERSATION_ADVISE,
                        manifestVersion = definition.manifest.version, authorityPolicyVersion = definition.authorityPolicy.version,
                        manifestSha256 = manifestHash(definition), authorityPolicySha256 = policyHash(definition),
                        authorisationFingerprint = sha256("$conversationId:${authorisation.accountId}:${authorisation.business.tenantId}:${definition.manifest.id}:" +
                            "CONVERSATION_ADVISE:$sequence"),
                        joinedAfterConversationSeq = sequence, joinedAt = now, commercialDecision = decision, commercialGate = gate,
                    )
                    joins.insert(join, request.idempotencyKey, fingerprint)
                    val newMarkerId = "msg-" + UUID.randomUUID()
                    conversations.appendMessage(
                        MessageDto(newMarkerId, conversationId, userId(), app.shared.domain.MemberKind.USER, "You", null, MessageKind.SYSTEM,
                            "${join.executiveName} joined for ${join.businessName} in advisory mode. Earlier responses remain Quick Chat.",
                            createdAt = now), sequence + 1,
                    )
                    // markerId is set only after both writes succeed, so the events below fire
                    // only for a fresh, committed join.
                    markerId = newMarkerId
                    ServiceResult.Ok(join)
                } catch (conflict: ExecutiveChatJoinConflict) {
                    ServiceResult.Failure("CONFLICT", checkNotNull(conflict.message))
                }
            }.also {
                // Events are published after the transaction returns and only for an Ok result
                // that carries a new marker.
                if (it is ServiceResult.Ok) {
                    markerId?.let { marker ->
                        publish(EventType.CONVERSATION_UPDATED, EventPayload.ConversationUpdated(conversationId, null, null, null))
                        publish(EventType.MESSAGE_POSTED, EventPayload.MessagePosted(marker, conversationId, userId()))
                    }
                }
            }
        }
    }

    // Resolves the conversation's customer scope before comparing. The scope function's default
    // implementation throws.
    private fun scopeDenial(conversationId: String, tenantId: String, accountId: String? = null): ServiceResult.Failure? =
        scopeDenial(customerConversationScope(conversationId), tenantId, accountId)

    private fun scopeDenial(
        scope: RemoteConversationScope?, tenantId: String, accountId: String? = null,
    ): ServiceResult.Failure? {
        // A null scope means no customer is bound, so nothing is denied. A null accountId skips
        // the account comparison and checks the tenant only.
        if (scope == null) return null
        return if (scope.tenantId == tenantId && (accountId == null || scope.accountId == accountId))
            null else ServiceResult.Failure("FORBIDDEN", "Executive authority does not match this conversation's customer")
    }

    /** Re-reads current authority and returns a value that must be checked immediately before use. */
    suspend fun authoriseCurrentConversation(
        conversationId: String, expectedUserId: String, expectedAccountId: String, expectedTenantId: String,
    ): ExecutiveChatJoinDto {
        // The local checks run first, then the remote authority call. The admission is then read
        // again and must equal the first read, so a join that was replaced or revoked during the
        // remote call is rejected with EXECUTIVE_ADMISSION_CHANGED.
        val join = currentAdmission(expectedUserId, conversationId, expectedTenantId, expectedAccountId)
        val correlation = "exec-chat-advice-${UUID.randomUUID()}"
        val authorisation = when (val result = authority.authorise(join.businessTenantId, listOf(join.executiveId), correlation)) {
            is AccountAuthControlPlaneResult.Failure -> throw ExecutiveChatAuthorityDeniedException(result.code)
            is AccountAuthControlPlaneResult.Success -> result.value
        }
        if (!validAuthority(authorisation, join.businessTenantId, listOf(join.executiveId), correlation) ||
            authorisation.accountId != expectedAccountId)
            throw ExecutiveChatAuthorityDeniedException("CUSTOMER_AUTHORITY_CHANGED")
        // The denial order here is approval, then security override, then decision, then gate,
        // which differs from the options listing. checkNotNull holds because validAuthority
        // requires a non-blank denialReason whenever the gate is not allowed.
        val denial = authorisation.decisions.single().let { decision ->
            val gate = authorisation.gates.single()
            when {
                decision.approvalRequired -> "GOVERNED_APPROVAL_REQUIRED"
                gate.securityOverrideActive -> "SECURITY_OVERRIDE_ACTIVE"
                !decision.allowed -> decision.reasonCode.name
                !gate.allowed -> checkNotNull(gate.denialReason)
                else -> null
            }
        }
        if (denial != null) throw ExecutiveChatAuthorityDeniedException(denial)
        if (currentAdmission(expectedUserId, conversationId, expectedTenantId, expectedAccountId) != join)
            throw ExecutiveChatAuthorityDeniedException("EXECUTIVE_ADMISSION_CHANGED")
        return join
    }

    /** Replaces, or rejects, an exact Executive provider definition. It never substitutes a default model. */
    fun prepareExecution(
        conversationId: String, runId: String, model: QuickChatResponseRuntime.ModelResolution.Available,
    ): QuickChatResponseRuntime.ModelResolution {
        // Without a join, the conversation stays plain Quick Chat and the model is returned
        // unchanged.
        val join = joins.get(conversationId) ?: return model
        // When developmentFinancial() is true, this Executive id is refused model inference
        // entirely.
        if (join.executiveId == AurelionFinancialDevelopmentTools.EXECUTIVE_ID && developmentFinancial()) {
            return QuickChatResponseRuntime.ModelResolution.Unavailable(
                "CALDER financial DEV uses the financial-development commands and deterministic tools, not model inference",
            )
        }
        val definition = CanonicalExecutiveRuntimeRegistry.definition(join.executiveId)
            ?: return QuickChatResponseRuntime.ModelResolution.Unavailable("the joined Executive is no longer canonical")
        lifecycleDenial(join.executiveId)?.let { return QuickChatResponseRuntime.ModelResolution.Unavailable(it) }
        if (manifestHash(definition) != join.manifestSha256 || policyHash(definition) != join.authorityPolicySha256)
            return QuickChatResponseRuntime.ModelResolution.Unavailable("Executive authority changed; renewed explicit admission is required")
        // Uses the same ANALYSIS kind and LOW risk class as advisoryWorkItem's default model, so
        // the checked model and the work item's model profile agree.
        val executiveModel = routing.resolve(join.executiveId, app.shared.domain.WorkItemKind.ANALYSIS, app.shared.domain.CompanyRiskClass.LOW)
        val adapter = resolveAdapter(executiveModel.modelId)
            ?: return QuickChatResponseRuntime.ModelResolution.Unavailable("the canonical Executive model is unavailable")
        // The user's chosen model must be the routed adapter's model and must have a provider
        // type; no substitute is picked.
        if (adapter.modelId != model.definitionId || model.providerType == null)
            return QuickChatResponseRuntime.ModelResolution.Unavailable("choose the model permitted by the canonical Executive model policy")
        // The work item id follows the same "exec-chat-work-<runId>" pattern as governedStream and
        // advisoryWorkItem, which recoverInterrupted depends on to find the work again.
        val immutableProvenance = ExecutiveMessageProvenanceDto(
            join = join,
            workItemId = "exec-chat-work-$runId",
            modelReceiptId = "exec-chat-run-$runId:${join.executiveId}",
        )
        // Only the stream is replaced. Authority is checked again when the stream is collected,
        // not here.
        return model.copy(
            executiveProvenance = immutableProvenance,
            stream = { context -> governedStream(join, definition, adapter, model, runId, context) },
        )
    }

    private fun governedStream(
        join: ExecutiveChatJoinDto, definition: CanonicalExecutiveRuntimeDefinition, adapter: ModelAdapter,
        model: QuickChatResponseRuntime.ModelResolution.Available, runId: String, context: String,
    ): Flow<ModelStreamEvent> = channelFlow {
        val workItemId = Id("exec-chat-work-$runId")
        authoriseCurrentConversation(join.conversationId, userId(), join.accountId, join.businessTenantId)
        // The direct runtime is used only for this one Executive id and only when a call admission
        // gateway is configured. When present, its context replaces the user context in the work
        // item.
        val directRuntime = if (join.executiveId == AurelionCallOperatorTools.EXECUTIVE_ID &&
            callAdmissionGateway != null) AurelionDirectConversationRuntime.began() else null
        // The bootstrap lambda runs the host bootstrap and then submits the work item whose id
        // this objective is tied to.
        executives.startConversationAdvisoryObjective(join, bootstrap = {
            bootstrap(); states.submit(advisoryWorkItem(definition, join.businessTenantId, runId, directRuntime?.context ?: context, model.definitionId)).id
        })
        // Receipt sequence numbers start at 1. If the completion receipt itself throws, the
        // failure receipt in the catch block takes the next number, 2.
        var nextReceiptSequence = 1L
        val content = StringBuilder()
        val directRunOutput = mutableListOf<String>()
        try {
            // The executor's model call streams through StreamingModelAdapter; its chunks are relayed here as tokens.
            val tokens = Channel<ModelStreamEvent>(Channel.UNLIMITED)
            // The relay coroutine handles every token. In direct mode it stages each one and
            // forwards only acknowledgements and rejections, and rejections are also collected for
            // the final answer. Otherwise it forwards tokens verbatim and appends them to content.
            val relay = launch { tokens.consumeAsFlow().collect { event ->
                when (event) {
                    is ModelStreamEvent.Token -> {
                        if (directRuntime != null) when (val result = directRuntime.stage(event.text)) {
                            is AurelionDirectConversationRuntimeResult.TokenReady -> {
                                content.append(result.acknowledgement); send(ModelStreamEvent.Token(result.acknowledgement))
                            }
                            is AurelionDirectConversationRuntimeResult.Rejected -> {
                                directRunOutput += result.reason; content.append(result.reason); send(ModelStreamEvent.Token(result.reason))
                            }
                            AurelionDirectConversationRuntimeResult.Completed,
                            AurelionDirectConversationRuntimeResult.DenyOtherOutput,
                            is AurelionDirectConversationRuntimeResult.DenyPendingConfirmation -> Unit
                        } else { content.append(event.text); send(event) }
                    }
                    else -> Unit
                }
            } }
            // The legacy gate is always built. When a gateway exists it is wrapped, and the
            // wrapper is passed both as the gate and as the admitted argument.
            val gate = LegacyGovernedStreamGate(join, join.commercialGate, this@ExecutiveChatService, runId, join.commercialDecision, workItemId, model)
            val admitted = callAdmissionGateway?.let { GovernedStreamGate(gate, it) }
            // Delegates every member to the real adapter but copies each streamed chunk into the
            // token channel, while still passing it to the executor's own callback.
            val streaming = object : ModelAdapter by adapter {
                override fun stream(prompt: String, onChunk: (String) -> Unit) = adapter.stream(prompt) { onChunk(it); tokens.trySend(ModelStreamEvent.Token(it)) }
            }
            // Closing the channel in finally ends the relay's collection even when execution
            // throws. Without it, relay.join() would wait forever.
            val execution = try {
                ExecutionRun(WorkItemExecutorService(executives, states, admitted ?: gate, admitted, StreamingModelAdapter(streaming)), workItemId, join, model).execute()
            } finally { tokens.close() }
            // Waiting for the relay guarantees that content and directRunOutput hold every token
            // before the answer is built.
            relay.join()
            // A denial reported by the executor becomes an exception, so it goes to the catch
            // block and gets a failure receipt.
            execution.denialReason?.let { throw ExecutiveChatAuthorityDeniedException(it) }
            if (directRuntime != null && !directRuntime.canPersist) {
                throw IllegalStateException("direct Nimbus Engine response is not allowed to persist")
            }
            // In direct mode, collected rejections are joined with blank lines; for example, "a"
            // and "b" give "a\n\nb". With no rejections the runtime's persistable content is used,
            // and if that is null the relayed content. An empty result becomes the placeholder
            // text.
            val answer = (directRuntime?.let {
                if (directRunOutput.isEmpty()) it.persistableContentOrNull() else directRunOutput.joinToString("\n\n")
            } ?: content.toString()).ifEmpty {
                "No authoritative Executive response was produced."
            }
            executives.completeConversationAdvisory(workItemId, nextReceiptSequence++, model.definitionId,
                directRuntime?.operationKind ?: "ASSISTANT_STREAM", answer, effortCount = 1, modelMetricsConfidence = 0.95,
                directnessScore = directRuntime?.directnessScore() ?: 1,
            )
            // Completed carries at most 4,000 characters and estimates tokens as length / 4; for
            // example, 1,000 characters give 250. A failed send is ignored because the completion
            // receipt is already written.
            runCatching { send(ModelStreamEvent.Completed(answer.take(MaxCharacters), approximateTokens = answer.length / 4)) }
        } catch (exception: Exception) {
            try {
                // Two Executive ids get fixed failure texts. Any other gets the exception message
                // cut to 4,000 characters, or a generic text when the message is null.
                val failureMessage = when (join.executiveId) {
                    AurelionCallOperatorTools.EXECUTIVE_ID ->
                        "the model advisory could not be completed safely; no customer output was persisted"
                    AurelionFinancialDevelopmentTools.EXECUTIVE_ID ->
                        "the model advisory could not be completed safely; deterministic financial evidence and records are preserved"
                    else -> exception.message?.take(MaxCharacters) ?: "the model advisory is currently unavailable"
                }
                executives.failConversationAdvisory(workItemId, nextReceiptSequence++, model.definitionId, failureMessage)
            // Preserve the original failure even when the diagnostic receipt cannot be persisted.
            } catch (diagnostic: Exception) { exception.addSuppressed(diagnostic) }
            // The original exception is always rethrown to the stream collector after the receipt
            // attempt.
            throw exception
        }
    }

    /** Cancels unfinished Executive work of an interrupted run and closes its advisory objective. */
    fun recoverInterrupted(run: QuickChatRunDto) {
        // A run without provenance had no Executive, and a run without a stored work item
        // submitted nothing, so both return without change.
        val provenance = run.executiveProvenance ?: return
        val workItemId = Id(provenance.workItemId)
        val workItem = executives.loadWorkItem(workItemId) ?: return
        // A work item whose tenant or Executive does not match the admission stops recovery with
        // an IllegalStateException before anything is cancelled.
        check(workItem.tenantId == provenance.join.businessTenantId && workItem.executiveId == provenance.join.executiveId) {
            "interrupted Executive work does not match its immutable admission"
        }
        // Completed, failed and cancelled items are left alone; every other status is cancelled.
        // The objective is finished in both cases.
        if (workItem.status !in setOf(WorkItemStatus.COMPLETED, WorkItemStatus.FAILED, WorkItemStatus.CANCELLED))
            states.transition(workItemId, WorkItemStatus.CANCELLED, reason = "conversation response was interrupted across restart")
        executives.finishConversationAdvisoryObjective(workItemId, provenance.join.businessTenantId)
    }

    // No stored instance means no lifecycle denial. A PAUSED, STOPPED, FAILED or BLOCKED status
    // gives "EXECUTIVE_" plus the status name, such as "EXECUTIVE_PAUSED".
    private fun lifecycleDenial(executiveId: String): String? = executives.loadInstance(executiveId)?.status?.let { status ->
        if (status in setOf(ExecutiveStatus.PAUSED, ExecutiveStatus.STOPPED, ExecutiveStatus.FAILED, ExecutiveStatus.BLOCKED))
            "EXECUTIVE_${status.name}" else null
    }

    // Builds a queued ANALYSIS item whose id and objective id come from runId, with the manifest's
    // budgets and no tool permissions. The model defaults to the routed model.
    private fun advisoryWorkItem(
        definition: CanonicalExecutiveRuntimeDefinition, tenantId: String, runId: String, context: String,
        modelId: String = routing.resolve(definition.manifest.id, app.shared.domain.WorkItemKind.ANALYSIS, app.shared.domain.CompanyRiskClass.LOW).modelId,
    ): app.shared.domain.WorkItem = app.shared.domain.WorkItem(
        id = Id("exec-chat-work-$runId"), executiveId = definition.manifest.id, objectiveId = "exec-chat-objective-$runId",
        title = "Conversation advisory response", description = context, status = WorkItemStatus.QUEUED,
        priority = 1, workKind = app.shared.domain.WorkItemKind.ANALYSIS, acceptanceCriteria = advisoryAcceptanceCriteria,
        taskBudgetUnits = definition.manifest.budget.taskBudget, runtimeBudgetMillis = definition.manifest.budget.runtimeLimitMs,
        queuedAt = kotlinx.datetime.Clock.System.now(), modelProfileId = modelId,
        toolPermissions = ToolPermissions(emptyList()), tenantId = tenantId,
    )

    // Asks the operating-mode authority about a probe work item built with run id "admission" and
    // empty context. A decision for a different tenant or Executive is a scope mismatch. Otherwise
    // a refused decision gives its own reason, or EXECUTIVE_OPERATING_MODE_DENIED when it has
    // none, and an allowed decision gives null.
    private fun modeDenial(definition: CanonicalExecutiveRuntimeDefinition, tenantId: String): String? =
        operatingModeAuthority(advisoryWorkItem(definition, tenantId, "admission", ""), tenantId).let { decision ->
            if (decision.tenantId != tenantId || decision.executiveId != definition.manifest.id)
                "OPERATING_MODE_SCOPE_MISMATCH" else decision.denialReason?.takeIf { !decision.allowed } ?: (if (decision.allowed) null else "EXECUTIVE_OPERATING_MODE_DENIED")
        }

    // The business must be active, of type BUSINESS and held with a role. For each index, the
    // decision and gate must belong to this tenant and account, name the Executive at that index,
    // carry the correlation id plus ":" plus that Executive id, use schema 1 and active commercial
    // enforcement, and agree with themselves: allowed exactly when the reason code is ALLOW, and a
    // non-blank denial reason exactly when the gate is not allowed.
    private fun validAuthority(snapshot: BusinessCommercialAuthorizationSnapshot, tenantId: String, executiveIds: List<String>, correlation: String) =
        snapshot.accountId.isNotBlank() && snapshot.business.tenantId == tenantId && snapshot.business.tenantType == "BUSINESS"
            && snapshot.business.status == "ACTIVE" && !snapshot.business.role.isNullOrBlank()
            && snapshot.decisions.size == executiveIds.size && snapshot.gates.size == executiveIds.size
            && executiveIds.indices.all { index ->
                val executiveId = executiveIds[index]; val decision = snapshot.decisions[index]
                val gate = snapshot.gates[index]
                decision.tenantId == tenantId && decision.principalAccountId == snapshot.accountId
                    && decision.capability == "executive-chat-advice:$executiveId"
                    && decision.correlationId == "$correlation:$executiveId" && decision.schemaVersion == 1
                    && decision.enforcementMode == CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT
                    && decision.allowed == (decision.reasonCode == CommercialAuthorizationReasonCode.ALLOW)
                    && gate.tenantId == tenantId && gate.principalAccountId == snapshot.accountId
                    && gate.subjectKey == executiveId && gate.correlationId == "$correlation:$executiveId"
                    && gate.subscriptionTier.isNotBlank() && gate.schemaVersion == 1
                    && gate.enforcementMode == CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT
                    && (if (gate.allowed) gate.denialReason == null else !gate.denialReason.isNullOrBlank())
            }

    // The conversation is read for the current user. It must be an unarchived Quick Chat, with the
    // current user as a USER member and no AGENT member at all.
    private fun requireOpenChat(conversationId: String): ServiceResult.Failure? {
        val conversation = conversations.getConversation(conversationId, userId())
            ?: return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        return if (conversation.mode == ConversationMode.QUICK_CHAT && !conversation.archived &&
            conversation.members.any { it.kind == app.shared.domain.MemberKind.USER && it.refId == userId() } &&
            conversation.members.none { it.kind == app.shared.domain.MemberKind.AGENT }) null
        else ServiceResult.Failure("STATE_CONFLICT", "an open, user-owned zero-Agent Quick Chat is required")
    }

    // createdAt and updatedAt are zeroed before hashing, so a change that only touches timestamps
    // leaves the hash unchanged. The manifest JSON and charter JSON are concatenated into one
    // digest.
    private fun manifestHash(definition: CanonicalExecutiveRuntimeDefinition) =
        sha256(json.encodeToString(app.shared.domain.ExecutiveManifest.serializer(), definition.manifest.copy(
            createdAt = kotlinx.datetime.Instant.fromEpochMilliseconds(0), updatedAt = kotlinx.datetime.Instant.fromEpochMilliseconds(0),
        )) + json.encodeToString(app.shared.domain.ExecutiveCharter.serializer(), definition.charter.copy(
            updatedAt = kotlinx.datetime.Instant.fromEpochMilliseconds(0),
        )))

    // The policy is hashed exactly as it is serialized, with no field normalised.
    private fun policyHash(definition: CanonicalExecutiveRuntimeDefinition) =
        sha256(json.encodeToString(app.shared.domain.AuthorityPolicy.serializer(), definition.authorityPolicy))

    // Kotlin's toByteArray encodes as UTF-8. The result is 64 lowercase hex characters.
    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    // Every advisory work item uses this single acceptance criterion.
    private val advisoryAcceptanceCriteria = listOf("Answer the user's supplied context within the canonical role and advisory mandate; preserve source lineage.")

    // Each event is stamped with the current time at publish.
    private fun publish(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(EventEnvelope(type, kotlinx.datetime.Clock.System.now(), payload))
    }

    // Without a conversation, the caller's customer scope is used. With a conversation, that
    // conversation's own scope is used and the customerScope argument is ignored.
    private fun readOptionsDenial(
        conversationId: String?, customerScope: RemoteConversationScope?, tenant: String, account: String? = null,
    ) = scopeDenial(
        if (conversationId == null) customerScope else customerConversationScope(conversationId), tenant, account,
    )

    // Each failed check throws ExecutiveChatAuthorityDeniedException with its own code, in this
    // order: user, scope, open chat, join present, join binding, canonical definition, versions
    // and hashes, lifecycle, mode.
    private fun currentAdmission(
        expectedUserId: String, conversationId: String, expectedTenantId: String, expectedAccountId: String,
    ): ExecutiveChatJoinDto {
        if (expectedUserId != userId()) throw ExecutiveChatAuthorityDeniedException("LOCAL_USER_CHANGED")
        if (scopeDenial(conversationId, expectedTenantId, expectedAccountId) != null)
            throw ExecutiveChatAuthorityDeniedException("CONVERSATION_SCOPE_CHANGED")
        requireOpenChat(conversationId)?.let { throw ExecutiveChatAuthorityDeniedException(it.code) }
        val join = joins.get(conversationId) ?: throw ExecutiveChatAuthorityDeniedException("EXPLICIT_EXECUTIVE_ADMISSION_REQUIRED")
        require(join.accountId == expectedAccountId && join.businessTenantId == expectedTenantId &&
            join.scope == ExecutiveChatScope.CONVERSATION_ADVISE) { throw ExecutiveChatAuthorityDeniedException("CUSTOMER_AUTHORITY_CHANGED") }
        val definition = CanonicalExecutiveRuntimeRegistry.definition(join.executiveId)
            ?: throw ExecutiveChatAuthorityDeniedException("CANONICAL_EXECUTIVE_REQUIRED")
        require(join.manifestVersion == definition.manifest.version &&
            join.authorityPolicyVersion == definition.authorityPolicy.version &&
            manifestHash(definition) == join.manifestSha256 && policyHash(definition) == join.authorityPolicySha256) {
            throw ExecutiveChatAuthorityDeniedException("EXECUTIVE_AUTHORITY_CHANGED")
        }
        lifecycleDenial(join.executiveId)?.let { throw ExecutiveChatAuthorityDeniedException(it) }
        modeDenial(definition, join.businessTenantId)?.let { throw ExecutiveChatAuthorityDeniedException(it) }
        return join
    }
}

/**
 * Caps both the Completed event text and exception-derived failure messages.
 */
private const val MaxCharacters = 4_000
