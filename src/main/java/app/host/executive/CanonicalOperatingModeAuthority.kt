/*
 * Checks a work item against its Executive's canonical authority policy for one tenant and reports
 * whether it is allowed, with the first reason it was denied. Used as a plain function value
 * wherever a (WorkItem, String) -> ExecutiveModeDecision is expected.
 */
package app.host.executive

import app.shared.domain.ExecutiveModeDecision
import app.shared.domain.WorkItem

/** Decides whether a canonical Executive's authority policy permits a work item for a tenant. */
object CanonicalOperatingModeAuthority : (WorkItem, String) -> ExecutiveModeDecision {
    override fun invoke(item: WorkItem, tenantId: String): ExecutiveModeDecision {
        val policy = CanonicalExecutiveRuntimeRegistry.definition(item.executiveId)?.authorityPolicy
        // The checks run in order and the first failing one names the denial. An unknown Executive
        // with a mismatched tenant reports CANONICAL_EXECUTIVE_REQUIRED, not the scope mismatch.
        val denial = when {
            policy == null -> "CANONICAL_EXECUTIVE_REQUIRED"
            item.tenantId != tenantId -> "OPERATING_MODE_SCOPE_MISMATCH"
            item.workKind !in policy.permittedWorkKinds -> "WORK_KIND_NOT_PERMITTED_IN_${policy.operatingMode}"
            // Every requested tool must be permitted; an empty tool list always passes this check.
            !policy.permittedTools.containsAll(item.toolPermissions.tools) -> "TOOL_NOT_PERMITTED_IN_${policy.operatingMode}"
            else -> null
        }
        return ExecutiveModeDecision(tenantId, item.executiveId, denial == null, denial)
    }
}
