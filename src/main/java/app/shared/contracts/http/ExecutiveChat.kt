/*
 * Shapes for bringing an Executive into a conversation. The options answer lists the businesses
 * and, for one selected business, each Executive with its availability and a reason. A
 * BringExecutiveRequest asks for one Executive under one business tenant. The resulting
 * ExecutiveChatJoinDto records the manifest and policy versions and digests together with the
 * commercial decision and gate. Message provenance and the run authorization reuse that join and
 * verdict.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveChatScope { CONVERSATION_ADVISE }

/**
 * In the tests, this request is answered with 403 when the options report the Executive as
 * unavailable.
 */
@Serializable
data class BringExecutiveRequest(
    val executiveId: String,
    val businessTenantId: String,
    val confirmedShareContext: Boolean,
    val idempotencyKey: String,
)

@Serializable
data class ExecutiveChatBusinessDto(val tenantId: String, val name: String)

/**
 * reason is nullable and sits beside available, so it can explain an unavailable option.
 */
@Serializable
data class ExecutiveChatOptionDto(
    val executiveId: String,
    val name: String,
    val title: String,
    val department: String,
    val manifestVersion: Int,
    val authorityPolicyVersion: Int,
    val available: Boolean,
    val reason: String?,
)

/**
 * Only businesses is required, so an answer can carry just the businesses, authRequired and a
 * reason.
 */
@Serializable
data class ExecutiveChatOptionsDto(
    val businesses: List<ExecutiveChatBusinessDto>,
    val options: List<ExecutiveChatOptionDto> = emptyList(),
    val selectedBusinessTenantId: String? = null,
    val authRequired: Boolean = false,
    val reason: String? = null,
)

/** An Executive's admission to one conversation, with the authority it was admitted under. */
@Serializable
data class ExecutiveChatJoinDto(
    val id: String,
    val conversationId: String,
    val executiveId: String,
    val executiveName: String,
    val executiveTitle: String,
    val businessTenantId: String,
    val businessName: String,
    val accountId: String,
    val scope: ExecutiveChatScope,
    val manifestVersion: Int,
    val authorityPolicyVersion: Int,
    val manifestSha256: String,
    val authorityPolicySha256: String,
    val authorisationFingerprint: String,
    val joinedAfterConversationSeq: Long,
    val joinedAt: Instant,
    val commercialDecision: CommercialAuthorizationEvaluateResponse,
    val commercialGate: EntitlementGateDecision,
)

/** Which admitted Executive, work item and model receipt produced a message. */
@Serializable
data class ExecutiveMessageProvenanceDto(
    val join: ExecutiveChatJoinDto,
    val workItemId: String,
    val modelReceiptId: String,
)

/** The commercial decision and gate recorded for one Executive run. */
@Serializable
data class ExecutiveChatAuthorizationDto(
    val commercialDecision: CommercialAuthorizationEvaluateResponse,
    val commercialGate: EntitlementGateDecision,
)
