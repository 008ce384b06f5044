/*
 * Serves one executive chat run's entitlement checks and usage metering as a
 * RuntimeEntitlementGate. The entitlement decision is made elsewhere and handed in, and evaluate
 * only hands it back to matching callers. recordUsage turns each meter report into a usage event
 * tagged with the run's work item, model and authorization correlation id, and sends it to the
 * chat service's authority.
 */
package app.host.conversation

import app.host.account.AccountAuthControlPlaneResult
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.contracts.http.RuntimeUsageEvent
import app.shared.domain.Id

import kotlinx.coroutines.runBlocking

internal class LegacyGovernedStreamGate(
    private val join: ExecutiveChatJoinDto,
    private val entitlement: EntitlementGateDecision,
    private val service: ExecutiveChatService,
    private val runId: String,
    private val decision: CommercialAuthorizationEvaluateResponse,
    private val workId: Id,
    private val model: QuickChatResponseRuntime.ModelResolution.Available
) : RuntimeEntitlementGate {
    // Only the joined executive's tenant, account and subject receive the run's entitlement.
    override fun evaluate(
        tenantId: String,
        accountId: String,
        subjectKey: String,
        correlationId: String
    ): EntitlementGateDecision = if (
        tenantId == join.businessTenantId &&
        accountId == join.accountId &&
        subjectKey == join.executiveId
    ) {
        // The same precomputed decision is returned on every matching call; nothing is
        // re-evaluated here.
        entitlement
    } else {
        // Any single mismatch is denied with code TENANT_MISMATCH, for example the right tenant
        // and account with another subject key.
        EntitlementGateDecision.denied(
            tenantId = tenantId,
            code = "TENANT_MISMATCH",
            correlationId = correlationId,
            subjectKey = subjectKey
        )
    }

    override fun recordUsage(
        tenantId: String,
        accountId: String,
        meter: String,
        quantity: Double,
        objectiveId: String?,
        correlationId: String
    ) {
        // runBlocking holds the calling thread until the suspend call returns. The idempotency key
        // depends only on runId, so every report in one run carries the same key, and the subject
        // key is always the executive id, whatever the caller passed.
        val result = runBlocking {
            service.authority.recordUsage(
                RuntimeUsageEvent(
                    tenantId = tenantId,
                    accountId = accountId,
                    meterId = meter,
                    usage = quantity,
                    decisionId = objectiveId,
                    usageCorrelationId = decision.correlationId,
                    taskId = workId.toString(),
                    subjectKey = join.executiveId,
                    idempotencyKey = "exec-chat-usage-$runId",
                    providerId = model.providerId,
                    modelId = model.modelId,
                    neutralCapabilityId = "executive-chat-advice:${join.executiveId}",
                    invocationKind = "CANONICAL_EXECUTIVE_WORK_ITEM"
                )
            )
        }
        // A failure is logged with its code and then dropped, so the caller returns normally
        // either way.
        if (result is AccountAuthControlPlaneResult.Failure) {
            service.logger.error(
                "Executive usage recording failed for run {}: {}",
                runId,
                result.code
            )
        }
    }
}
