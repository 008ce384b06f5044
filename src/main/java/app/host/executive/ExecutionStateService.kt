/*
 * Keeps work items in the ExecutiveRepository and moves them between statuses by a fixed table.
 * Items enter only as QUEUED. QUEUED can go to RUNNING, FAILED or CANCELLED, and RUNNING can go to
 * COMPLETED, FAILED or CANCELLED. COMPLETED, FAILED and CANCELLED are final. A transition that
 * breaks the table, or names an unknown id, throws IllegalStateException.
 */
package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.shared.domain.Id
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemStatus

/** Submits work items and moves them through their statuses. */
class ExecutionStateService(private val repository: ExecutiveRepository) {
    /** Stores a new QUEUED work item; a resubmitted id returns the stored item unchanged. */
    fun submit(workItem: WorkItem): WorkItem {
        require(workItem.status == WorkItemStatus.QUEUED) { "a work item is submitted QUEUED" }
        // A resubmitted id returns the stored item even if the new one differs, so submitting
        // twice stores it only once.
        return repository.loadWorkItem(workItem.id) ?: workItem.also(repository::insertWorkItem)
    }

    fun transition(id: Id, status: WorkItemStatus, reason: String): WorkItem {
        val item = checkNotNull(repository.loadWorkItem(id)) { "work item $id not found" }
        // For example, QUEUED to COMPLETED fails here because an item must be RUNNING first, and
        // any move out of a final status fails.
        check(status in allowed.getValue(item.status)) { "work item $id cannot move from ${item.status} to $status" }
        return item.copy(status = status, statusReason = reason).also(repository::updateWorkItem)
    }

    private companion object {
        val allowed = mapOf(
            WorkItemStatus.QUEUED to setOf(WorkItemStatus.RUNNING, WorkItemStatus.FAILED, WorkItemStatus.CANCELLED),
            WorkItemStatus.RUNNING to setOf(WorkItemStatus.COMPLETED, WorkItemStatus.FAILED, WorkItemStatus.CANCELLED),
            WorkItemStatus.COMPLETED to emptySet(), WorkItemStatus.FAILED to emptySet(), WorkItemStatus.CANCELLED to emptySet(),
        )
    }
}
