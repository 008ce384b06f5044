/*
 * Gives the text of a tenant's Executive work item that may be shown: the stored content once it
 * has COMPLETED, and otherwise one of three fixed sentences for missing, failed or unfinished
 * work.
 */
package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.shared.domain.Id
import app.shared.domain.WorkItemStatus

/** The text of an Executive work item that may be shown: its completed answer, or a fixed sentence. */
class ExecutiveRecommendationRuntime(private val repository: ExecutiveRepository) {
    fun publicTextForWorkItem(tenantId: String, workId: Id): String {
        // An item that belongs to another tenant gets the same answer as an id that does not
        // exist.
        val item = repository.loadWorkItem(workId)?.takeIf { it.tenantId == tenantId } ?: return MISSING
        return when (item.status) {
            // A COMPLETED item with no stored content is also reported as MISSING.
            WorkItemStatus.COMPLETED -> repository.completedContent(workId) ?: MISSING
            WorkItemStatus.FAILED -> "Executive advice failed: no authorised output was produced."
            else -> "Executive advice withheld: HOLD_INCOMPLETE. The response has not completed."
        }
    }

    private companion object {
        const val MISSING = "Executive advice withheld: HOLD_MISSING_EVIDENCE. Restore the authorised output provenance."
    }
}
