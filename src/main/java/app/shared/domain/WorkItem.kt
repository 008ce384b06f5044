/*
 * Domain types for Executive work. A WorkItem carries its kind, status, priority, budgets, tool
 * permissions and owning tenant. CompanyRiskClass is the risk scale that ModelPolicy caps.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

enum class WorkItemKind { ANALYSIS, EXECUTION }

enum class WorkItemStatus { QUEUED, RUNNING, COMPLETED, FAILED, CANCELLED }

/**
 * Declared from lowest to highest, so ordinal order follows risk.
 */
enum class CompanyRiskClass { LOW, MEDIUM, HIGH }

/**
 * Wraps the tool names a work item may use.
 */
@Serializable
data class ToolPermissions(val tools: List<String>)

/** One unit of Executive work, owned by a business tenant. */
@Serializable
data class WorkItem(
    val id: Id,
    val executiveId: String,
    val objectiveId: String,
    val title: String,
    val description: String,
    val status: WorkItemStatus,
    val priority: Int,
    val workKind: WorkItemKind,
    val acceptanceCriteria: List<String>,
    val taskBudgetUnits: Int,
    val runtimeBudgetMillis: Long,
    val queuedAt: Instant,
    val modelProfileId: String,
    val toolPermissions: ToolPermissions,
    val tenantId: String,
    val statusReason: String? = null,
)
