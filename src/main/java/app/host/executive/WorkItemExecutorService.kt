package app.host.executive

import app.host.model.ModelAdapter
import app.host.persistence.ExecutiveRepository
import app.shared.contracts.http.OperationsCallAdmissionGateway
import app.shared.contracts.http.OperationsCallRequest
import app.shared.contracts.http.OperationsCallState
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.domain.Id
import app.shared.domain.WorkItemStatus
import java.security.MessageDigest

/**
 * Runs one queued work item: entitlement, call admission when a gateway is configured, the model
 * call on the work item's description, usage recording and the call's settlement.
 */
class WorkItemExecutorService(
    private val repository: ExecutiveRepository,
    private val states: ExecutionStateService,
    private val entitlement: RuntimeEntitlementGate,
    private val admission: OperationsCallAdmissionGateway?,
    private val model: ModelAdapter,
) {
    /** A denied execution carries its reason and no output; the work item is left for the caller to fail. */
    data class ExecutionResult(val workId: Id, val output: String?, val denialReason: String?)

    fun execute(workId: Id, expectedBusinessTenantId: String, expectedAccountId: String, modelProfileId: String): ExecutionResult {
        val item = checkNotNull(repository.loadWorkItem(workId)) { "work item $workId not found" }
        check(item.tenantId == expectedBusinessTenantId && item.modelProfileId == modelProfileId && item.status == WorkItemStatus.QUEUED) {
            "work item $workId does not match its execution"
        }
        val correlation = "exec-work-$workId"
        val gate = entitlement.evaluate(item.tenantId, expectedAccountId, item.executiveId, correlation)
        if (!gate.allowed || gate.securityOverrideActive)
            return ExecutionResult(workId, null, gate.denialReason ?: "SECURITY_OVERRIDE_ACTIVE")
        val call = OperationsCallRequest(
            tenantId = item.tenantId, accountId = expectedAccountId, requestKey = correlation,
            inputDigest = MessageDigest.getInstance("SHA-256").digest(item.description.toByteArray()).joinToString("") { "%02x".format(it) },
        )
        if (admission != null) {
            val reserved = admission.reserveCall(call)
            if (reserved.state == OperationsCallState.DENIED) return ExecutionResult(workId, null, reserved.reason ?: "CALL_ADMISSION_DENIED")
            val begun = admission.beginCall(call)
            if (!begun.invocationPermitted) {
                admission.releaseUnusedCall(call)
                return ExecutionResult(workId, null, begun.reason ?: "CALL_INVOCATION_NOT_PERMITTED")
            }
        }
        states.transition(workId, WorkItemStatus.RUNNING, "model invocation admitted")
        // An invoked call is settled even when the model fails part way.
        val output = try { model.generate(item.description) } finally { admission?.settleCall(call) }
        entitlement.recordUsage(item.tenantId, expectedAccountId, "executive-work-item", 1.0, item.objectiveId, correlation)
        return ExecutionResult(workId, output, null)
    }
}
