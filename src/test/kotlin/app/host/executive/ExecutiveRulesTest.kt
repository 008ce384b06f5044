/*
 * Tests the executive rules below the chat layer using a repository on a temporary SQLite-style
 * database file. Work items are submitted and moved between states through
 * `ExecutionStateService`, then read back through the runtime, routing and operating-mode checks.
 * The executor test uses fake gate, admission and model objects that throw if they are reached, so
 * a denial must stop execution before that point. The last test drives the direct conversation
 * runtime token by token.
 */
package app.host.executive

import app.host.conversation.AurelionDirectConversationRuntime
import app.host.conversation.AurelionDirectConversationRuntimeResult
import app.host.conversation.Prompt
import app.host.model.ModelAdapter
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.OperationsCallAdmissionGateway
import app.shared.contracts.http.OperationsCallRequest
import app.shared.contracts.http.OperationsCallResponse
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.domain.CompanyRiskClass
import app.shared.domain.Id
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import java.nio.file.Files
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ExecutiveRulesTest {
    private val repository = ExecutiveRepository(Database(Files.createTempDirectory("exec-rules").resolve("host.db").toString()))
    private val states = ExecutionStateService(repository)

    /**
     * Builds a queued analysis item for calder in biz-harbor with the given tool permissions;
     * `also` bootstraps the repository on every call, so the schema exists before anything is
     * submitted.
     */
    private fun item(id: String = "work-1", tools: List<String> = emptyList()) = WorkItem(
        Id(id), "calder", "objective-1", "Advice", "Latest user message: cash?", WorkItemStatus.QUEUED, 1, WorkItemKind.ANALYSIS,
        emptyList(), 1, 1_000, Clock.System.now(), "general-chat", ToolPermissions(tools), "biz-harbor",
    ).also { repository.bootstrap() }

    @Test
    fun `work items move only forward and their text is shown only to their own business`() {
        val stored = states.submit(item())
        // Submitting the same id again returns the stored item unchanged; the changed title is
        // ignored.
        assertEquals(stored, states.submit(item().copy(title = "other")))
        states.transition(stored.id, WorkItemStatus.CANCELLED, "stopped")
        // A cancelled item cannot move back to RUNNING; the state service throws instead of
        // rewriting it.
        assertThrows<IllegalStateException> { states.transition(stored.id, WorkItemStatus.RUNNING, "again") }
        val runtime = ExecutiveRecommendationRuntime(repository)
        // Another business sees a missing-evidence hold, while the owning business sees only that
        // the response is incomplete.
        assertEquals("Executive advice withheld: HOLD_MISSING_EVIDENCE. Restore the authorised output provenance.",
            runtime.publicTextForWorkItem("biz-other", stored.id))
        assertEquals("Executive advice withheld: HOLD_INCOMPLETE. The response has not completed.",
            runtime.publicTextForWorkItem("biz-harbor", stored.id))
    }

    @Test
    fun `routing and operating mode keep to the executive's policies`() {
        // Routing reads each executive's manifest from the registry; an executive without a
        // definition gives a null manifest.
        val routing = ModelRoutingService { CanonicalExecutiveRuntimeRegistry.definition(it)?.manifest }
        assertEquals("general-chat", routing.resolve("nimbus", WorkItemKind.ANALYSIS, CompanyRiskClass.LOW).modelId)
        // nimbus routes low-risk analysis to general-chat but refuses high-risk analysis outright.
        assertThrows<IllegalArgumentException> { routing.resolve("nimbus", WorkItemKind.ANALYSIS, CompanyRiskClass.HIGH) }
        assertEquals(true, CanonicalOperatingModeAuthority(item(), "biz-harbor").allowed)
        // Advisory mode refuses an item that asks for any tool, and refuses a tenant that differs
        // from the item's.
        assertEquals("TOOL_NOT_PERMITTED_IN_ADVISORY", CanonicalOperatingModeAuthority(item(tools = listOf("payments")), "biz-harbor").denialReason)
        assertEquals("OPERATING_MODE_SCOPE_MISMATCH", CanonicalOperatingModeAuthority(item(), "biz-other").denialReason)
    }

    @Test
    fun `the executor calls no model when entitlement or call admission is denied`() {
        // Every model method throws, so any model call fails the test.
        val model = object : ModelAdapter {
            override val modelId = "general-chat"
            override fun generate(prompt: String): String = error("the model must not be called")
            override fun stream(prompt: String, onChunk: (String) -> Unit) = error("the model must not be called")
            override fun stream(prompt: Prompt) = error("the model must not be called")
        }
        // Builds a denied decision and then sets `allowed`, so one gate can allow or deny;
        // recording usage throws, because no call must be made.
        fun gate(allowed: Boolean) = object : RuntimeEntitlementGate {
            override fun evaluate(tenantId: String, accountId: String, subjectKey: String, correlationId: String) =
                EntitlementGateDecision.denied(tenantId, "EXECUTIVE_PACKAGE_NOT_ENTITLED", correlationId, subjectKey)
                    .copy(allowed = allowed, denialReason = if (allowed) null else "EXECUTIVE_PACKAGE_NOT_ENTITLED")
            override fun recordUsage(tenantId: String, accountId: String, meter: String, quantity: Double, objectiveId: String?, correlationId: String) =
                error("no usage without a call")
        }
        val deniedCalls = object : OperationsCallAdmissionGateway {
            override fun reserveCall(request: OperationsCallRequest) = OperationsCallResponse.denied(request, "CALL_NOT_ENTITLED")
            override fun beginCall(request: OperationsCallRequest) = error("not reserved")
            override fun settleCall(request: OperationsCallRequest) = error("not begun")
            override fun releaseUnusedCall(request: OperationsCallRequest) = error("not reserved")
        }
        // One queued item is shared by both runs; it stays QUEUED afterwards, showing that neither
        // denial started it.
        val work = states.submit(item())
        fun run(allowed: Boolean) = WorkItemExecutorService(repository, states, gate(allowed), deniedCalls, model)
            .execute(work.id, "biz-harbor", "acct-ada", "general-chat")
        assertEquals("EXECUTIVE_PACKAGE_NOT_ENTITLED", run(allowed = false).denialReason)
        // An allowed entitlement moves on to call admission, whose refusal is returned as the
        // denial reason.
        assertEquals("CALL_NOT_ENTITLED", run(allowed = true).denialReason)
        assertEquals(WorkItemStatus.QUEUED, repository.loadWorkItem(work.id)?.status)
        assertThrows<IllegalStateException> {
            // With no admission gateway and a tenant other than the item's, execute throws instead
            // of returning a denial.
            WorkItemExecutorService(repository, states, gate(true), null, model).execute(work.id, "biz-other", "acct-ada", "general-chat")
        }
    }

    @Test
    fun `a direct answer that names a call action is held for confirmation and cannot persist`() {
        val runtime = AurelionDirectConversationRuntime.began()
        assertEquals(AurelionDirectConversationRuntimeResult.TokenReady("I can "), runtime.stage("I can "))
        // Once a token contains a call action phrase, the runtime holds it for confirmation and
        // reports the matched phrase, not the whole token.
        assertEquals(AurelionDirectConversationRuntimeResult.DenyPendingConfirmation("hang up"), runtime.stage("hang up now"))
        // Later tokens stay held under the same phrase, and nothing can be persisted.
        assertEquals(AurelionDirectConversationRuntimeResult.DenyPendingConfirmation("hang up"), runtime.stage(" later"))
        assertFalse(runtime.canPersist)
        assertNull(runtime.persistableContentOrNull())
    }
}
