/*
 * Wire shapes and gateway contracts for commercial authorization, entitlement gating and call
 * admission. An evaluate request names a tenant, an account, an operation and an entitlement
 * requirement, and the response reports who was evaluated, the verdict and a reason code.
 * EntitlementGateDecision is the gate's verdict, and RuntimeEntitlementGate pairs evaluating a
 * subject with recording metered usage. OperationsCallAdmissionGateway takes one
 * OperationsCallRequest through four calls and returns OperationsCallResponse each time, with the
 * outcome in its state.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * The entitlement a request requires, given as a service key and a feature.
 */
@Serializable
data class CommercialAuthorizationEntitlementRequirement(
    val serviceKey: String,
    val feature: String,
)

/**
 * Optional in the request, where it defaults to null, so a request may name no provider at all.
 */
@Serializable
data class CommercialAuthorizationProviderRequirement(
    val providerId: String,
)

/** One capability to evaluate for one tenant; requestKey comes back as the decision's correlation id. */
@Serializable
data class CommercialAuthorizationEvaluateRequest(
    val tenantId: String,
    val accountId: String,
    val operation: String,
    val requestKey: String,
    val idempotencyKey: String,
    val requiredScope: String,
    val advancedIntelligence: Boolean,
    val entitlement: CommercialAuthorizationEntitlementRequirement,
    val provider: CommercialAuthorizationProviderRequirement? = null,
)

/**
 * Only two codes exist. The default Json configuration rejects any other name when decoding.
 */
@Serializable
enum class CommercialAuthorizationReasonCode { ALLOW, ENTITLEMENT_REQUIRED }

@Serializable
enum class CommercialEnforcementMode { ACTIVE_COMMERCIAL_ENFORCEMENT }

/**
 * allowed and reasonCode are separate fields, and nothing in this type ties ALLOW to allowed being
 * true.
 */
@Serializable
data class CommercialAuthorizationEvaluateResponse(
    val tenantId: String,
    val principalAccountId: String,
    val capability: String,
    val correlationId: String,
    val schemaVersion: Int,
    val enforcementMode: CommercialEnforcementMode,
    val allowed: Boolean,
    val reasonCode: CommercialAuthorizationReasonCode,
    val approvalRequired: Boolean,
)

/**
 * subscriptionTier is free text, and denialReason is nullable and carries a code rather than an
 * enum.
 */
@Serializable
data class EntitlementGateDecision(
    val tenantId: String,
    val principalAccountId: String,
    val subjectKey: String,
    val correlationId: String,
    val subscriptionTier: String,
    val schemaVersion: Int,
    val enforcementMode: CommercialEnforcementMode,
    val allowed: Boolean,
    val denialReason: String?,
    val securityOverrideActive: Boolean,
) {
    /**
     * For example, denied("t1", "X", "c1", "s") yields allowed false, denialReason "X", tier
     * "NONE", schemaVersion 1 and no security override.
     */
    companion object {
        /** A local denial; no account or subscription is known for it. */
        fun denied(tenantId: String, code: String, correlationId: String, subjectKey: String) = EntitlementGateDecision(
            tenantId = tenantId, principalAccountId = "", subjectKey = subjectKey, correlationId = correlationId,
            subscriptionTier = "NONE", schemaVersion = 1,
            enforcementMode = CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT,
            allowed = false, denialReason = code, securityOverrideActive = false,
        )
    }
}

/**
 * usage is a Double, so fractional quantities can be reported. decisionId is nullable, while the
 * correlation, task and idempotency fields are all required.
 */
@Serializable
data class RuntimeUsageEvent(
    val tenantId: String,
    val accountId: String,
    val meterId: String,
    val usage: Double,
    val decisionId: String?,
    val usageCorrelationId: String,
    val taskId: String,
    val subjectKey: String,
    val idempotencyKey: String,
    val providerId: String,
    val modelId: String,
    val neutralCapabilityId: String,
    val invocationKind: String,
)

/** The meter's running total for the tenant after the event was recorded. */
@Serializable
data class EntitlementGateUsageResponse(
    val meterId: String,
    val totalUsage: Double,
)

/**
 * Both methods are blocking rather than suspending. recordUsage returns nothing, so a caller gets
 * no running total from it.
 */
interface RuntimeEntitlementGate {
    fun evaluate(tenantId: String, accountId: String, subjectKey: String, correlationId: String): EntitlementGateDecision
    fun recordUsage(tenantId: String, accountId: String, meter: String, quantity: Double, objectiveId: String?, correlationId: String)
}

/**
 * The same request shape is passed to every gateway call for one model call.
 */
@Serializable
data class OperationsCallRequest(
    val tenantId: String,
    val accountId: String,
    val requestKey: String,
    val inputDigest: String,
)

@Serializable
enum class OperationsCallState { DENIED, RESERVED, INVOKED, SETTLED, RELEASED }

/** The control plane echoes the request's identity fields; any state but DENIED carries an admission id. */
@Serializable
data class OperationsCallResponse(
    val schemaVersion: Int,
    val tenantId: String,
    val accountId: String,
    val requestKey: String,
    val inputDigest: String,
    val state: OperationsCallState,
    val admissionId: String?,
    val invocationPermitted: Boolean,
    val reason: String?,
) {
    companion object {
        /**
         * Builds a DENIED response locally from the request alone. It copies the request's
         * identity fields, sets the given reason, forbids invocation and uses schemaVersion 1.
         */
        fun denied(request: OperationsCallRequest, reason: String) = OperationsCallResponse(
            schemaVersion = 1, tenantId = request.tenantId, accountId = request.accountId,
            requestKey = request.requestKey, inputDigest = request.inputDigest,
            state = OperationsCallState.DENIED, admissionId = null, invocationPermitted = false, reason = reason,
        )
    }
}

/** Reserve, begin, settle and release one model call with the control plane. */
interface OperationsCallAdmissionGateway {
    /**
     * Each of the four calls takes the request and returns a full response, and the caller reads
     * the state and invocationPermitted from it.
     */
    fun reserveCall(request: OperationsCallRequest): OperationsCallResponse
    fun beginCall(request: OperationsCallRequest): OperationsCallResponse
    fun settleCall(request: OperationsCallRequest): OperationsCallResponse
    fun releaseUnusedCall(request: OperationsCallRequest): OperationsCallResponse
}
