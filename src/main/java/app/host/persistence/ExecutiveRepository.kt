/*
 * Stores Executive state in SQLite. A work item is kept as a JSON document, with its status,
 * tenant and Executive copied into columns. The advisory operations each run in one transaction: a
 * receipt, the work item's status change and the objective's finish. Every nested call uses
 * withConnection, which reuses the connection the transaction has bound to the thread. The
 * advisory steps therefore commit together or roll back together.
 */
package app.host.persistence

import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveStatus
import app.shared.domain.Id
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemStatus
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/** Executive instances, work items, conversation advisory objectives and their receipts. */
class ExecutiveRepository(private val db: Database) {
    /**
     * ignoreUnknownKeys stays off here, unlike in configureJson. A stored work_json with a key
     * that WorkItem lacks fails to decode.
     */
    private val json = Json { encodeDefaults = true }

    fun loadInstance(executiveId: String): ExecutiveInstance? = db.withConnection { c ->
        c.prepareStatement("SELECT status FROM executive_instance WHERE executive_id = ?").use { s ->
            s.setString(1, executiveId)
            // valueOf throws for a stored status name that ExecutiveStatus lacks.
            s.executeQuery().use { r -> if (r.next()) ExecutiveInstance(executiveId, ExecutiveStatus.valueOf(r.getString(1))) else null }
        }
    }

    /** Gives every canonical Executive an instance, ACTIVE unless one is already stored. */
    fun bootstrap() = db.withConnection { c ->
        CanonicalExecutiveRuntimeRegistry.definitions.forEach { definition ->
            c.prepareStatement("INSERT OR IGNORE INTO executive_instance(executive_id,status,updated_at) VALUES(?,?,?)").use { s ->
                s.setString(1, definition.manifest.id); s.setString(2, ExecutiveStatus.ACTIVE.name)
                // INSERT OR IGNORE keeps any existing row, so running bootstrap again leaves
                // stored statuses untouched and adds only missing Executives.
                s.setString(3, Clock.System.now().toString()); s.executeUpdate()
            }
        }
    }

    fun loadWorkItem(id: Id): WorkItem? = db.withConnection { c ->
        c.prepareStatement("SELECT work_json FROM executive_work_item WHERE id = ?").use { s ->
            s.setString(1, id.value)
            // Only work_json is read, so the status callers see comes from the JSON, not from the
            // status column.
            s.executeQuery().use { r -> if (r.next()) json.decodeFromString(WorkItem.serializer(), r.getString(1)) else null }
        }
    }

    fun insertWorkItem(item: WorkItem) = db.withConnection { c ->
        c.prepareStatement("INSERT INTO executive_work_item(id,tenant_id,executive_id,status,work_json) VALUES(?,?,?,?,?)").use { s ->
            s.setString(1, item.id.value); s.setString(2, item.tenantId); s.setString(3, item.executiveId)
            // The status column and the JSON are written together here and in updateWorkItem,
            // which keeps them in step.
            s.setString(4, item.status.name); s.setString(5, json.encodeToString(WorkItem.serializer(), item)); s.executeUpdate()
        }
    }

    fun updateWorkItem(item: WorkItem) = db.withConnection { c ->
        c.prepareStatement("UPDATE executive_work_item SET status = ?, work_json = ? WHERE id = ?").use { s ->
            s.setString(1, item.status.name); s.setString(2, json.encodeToString(WorkItem.serializer(), item)); s.setString(3, item.id.value)
            // Updating a missing id throws. Inside completeConversationAdvisory or
            // failConversationAdvisory, that throw rolls back the receipt as well.
            check(s.executeUpdate() == 1) { "work item ${item.id} not found" }
        }
    }

    /** Opens the advisory objective of a joined Executive's answer; [bootstrap] submits its work item. */
    fun startConversationAdvisoryObjective(join: ExecutiveChatJoinDto, bootstrap: () -> Id) = db.transaction { c ->
        val item = checkNotNull(loadWorkItem(bootstrap()))
        // bootstrap runs inside the transaction and its work item is reloaded. A mismatch with the
        // join's tenant or Executive throws, and the objective row is never inserted.
        check(item.tenantId == join.businessTenantId && item.executiveId == join.executiveId) { "advisory work does not match its admission" }
        // The objective's id is the work item's objectiveId, and the row links the work item, the
        // join and the conversation.
        c.prepareStatement("INSERT INTO executive_advisory_objective(id,work_item_id,join_id,conversation_id,tenant_id,status,started_at) VALUES(?,?,?,?,?,?,?)").use { s ->
            s.setString(1, item.objectiveId); s.setString(2, item.id.value); s.setString(3, join.id); s.setString(4, join.conversationId)
            // Objectives start OPEN, and finishConversationAdvisoryObjective moves only OPEN rows.
            s.setString(5, join.businessTenantId); s.setString(6, "OPEN"); s.setString(7, Clock.System.now().toString()); s.executeUpdate()
        }
    }

    fun finishConversationAdvisoryObjective(workItemId: Id, tenantId: String) = db.withConnection { c ->
        c.prepareStatement("UPDATE executive_advisory_objective SET status = ?, finished_at = ? WHERE work_item_id = ? AND tenant_id = ? AND status = ?").use { s ->
            s.setString(1, "FINISHED"); s.setString(2, Clock.System.now().toString()); s.setString(3, workItemId.value)
            // Because of the OPEN condition, a second finish changes no row and keeps the first
            // finished_at. A tenant mismatch also changes nothing.
            s.setString(4, tenantId); s.setString(5, "OPEN"); s.executeUpdate()
        }
    }

    /** Records the answer's receipt, completes the running work item and finishes its objective. */
    fun completeConversationAdvisory(
        workItemId: Id, sequence: Long, modelId: String, operationKind: String, content: String,
        effortCount: Int, modelMetricsConfidence: Double, directnessScore: Int,
    ) = db.transaction {
        val item = checkNotNull(loadWorkItem(workItemId)) { "work item $workItemId not found" }
        // Only a RUNNING item can complete. A QUEUED or already terminal item throws, and the
        // transaction rolls back before anything is written.
        check(item.status == WorkItemStatus.RUNNING) { "work item $workItemId is ${item.status}, not RUNNING" }
        // The receipt, the status change and the objective's finish share one transaction. A
        // failure in any of them removes the receipt too.
        receipt(workItemId, sequence, "COMPLETED", modelId, operationKind, content, effortCount, modelMetricsConfidence, directnessScore)
        updateWorkItem(item.copy(status = WorkItemStatus.COMPLETED, statusReason = "advisory answer recorded"))
        finishConversationAdvisoryObjective(workItemId, item.tenantId)
    }

    /** Records a failure receipt, fails the work item unless it is already terminal and finishes its objective. */
    fun failConversationAdvisory(workItemId: Id, sequence: Long, modelId: String, message: String) = db.transaction {
        // Unlike completion, a failure is recorded from any status.
        val item = checkNotNull(loadWorkItem(workItemId)) { "work item $workItemId not found" }
        receipt(workItemId, sequence, "FAILED", modelId, null, message, null, null, null)
        // A COMPLETED or FAILED item keeps its status and reason, but still gets a FAILED receipt
        // and has its objective finished.
        if (item.status == WorkItemStatus.QUEUED || item.status == WorkItemStatus.RUNNING)
            updateWorkItem(item.copy(status = WorkItemStatus.FAILED, statusReason = message))
        finishConversationAdvisoryObjective(workItemId, item.tenantId)
    }

    /**
     * Returns the content of the COMPLETED receipt with the highest sequence. FAILED receipts are
     * ignored, and an item without a completion gives null.
     */
    fun completedContent(workItemId: Id): String? = db.withConnection { c ->
        c.prepareStatement("SELECT content FROM executive_receipt WHERE work_item_id = ? AND outcome = ? ORDER BY sequence DESC LIMIT 1").use { s ->
            s.setString(1, workItemId.value); s.setString(2, "COMPLETED")
            s.executeQuery().use { r -> if (r.next()) r.getString(1) else null }
        }
    }

    private fun receipt(
        workItemId: Id, sequence: Long, outcome: String, modelId: String, operationKind: String?, content: String,
        effortCount: Int?, confidence: Double?, directnessScore: Int?,
    ) = db.withConnection { c ->
        c.prepareStatement("INSERT INTO executive_receipt(work_item_id,sequence,outcome,model_id,operation_kind,content,effort_count,model_metrics_confidence,directness_score,created_at) VALUES(?,?,?,?,?,?,?,?,?,?)").use { s ->
            s.setString(1, workItemId.value); s.setLong(2, sequence); s.setString(3, outcome); s.setString(4, modelId)
            // setObject with a null Int or Double writes SQL NULL. Failure receipts use this for
            // their effort count, confidence and directness score.
            s.setString(5, operationKind); s.setString(6, content); s.setObject(7, effortCount); s.setObject(8, confidence)
            s.setObject(9, directnessScore); s.setString(10, Clock.System.now().toString()); s.executeUpdate()
        }
    }
}
