/*
 * Tests executive chat inside quick-chat conversations on a full test host. The host has a control
 * plane that can grant, sign out or sign in, and a model that echoes words. Helpers create a
 * conversation, bring an executive into it, and post messages that start a run. Once the run
 * leaves STREAMING, results are checked through the conversation service, work items, and rows
 * read directly from the database. A test must grant the tenant before bringing an executive in,
 * and the test host is closed after each test.
 */
package app.host.executive

import app.host.Host
import app.host.TestHost
import app.host.conversation.ConversationService
import app.host.conversation.ExecutiveChatAuthorityDeniedException
import app.host.conversation.ServiceResult
import app.host.persistence.RemoteConversationScope
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatRunDto
import app.shared.domain.Id
import app.shared.domain.WorkItemStatus
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ExecutiveChatTest {
    private val t = TestHost()
    private val host = t.host
    private val chat = host.executiveChat
    private val tenant = "biz-harbor"

    @AfterEach
    fun close() = t.close()

    /**
     * Unlike a bare cast, a non-`Ok` result fails the test with the actual result in the message.
     */
    private fun <T> ok(result: ServiceResult<T>): T = (result as? ServiceResult.Ok ?: fail("expected Ok, got $result")).value
    /**
     * Returns null for an `Ok` result, so comparing with an expected code also fails when the call
     * unexpectedly succeeded.
     */
    private fun code(result: ServiceResult<*>) = (result as? ServiceResult.Failure)?.code

    /**
     * A random idempotency key gives each call a fresh quick-chat conversation in the tenant, with
     * general-chat as its model.
     */
    private fun quickChat() = ok(runBlocking { host.createCustomerConversation(tenant, CreateConversationRequest(
        "qc-${UUID.randomUUID()}", ConversationType.ONE_TO_ONE, mode = ConversationMode.QUICK_CHAT,
        quickChatConfiguration = QuickChatConfigurationDto(preferredModelDefinitionId = "general-chat"),
    )) })

    /**
     * The defaults form a valid request (calder, consent given, key "join-1"), so each test
     * changes only the field it is probing.
     */
    private fun bring(conversationId: String, executiveId: String = "calder", key: String = "join-1", consent: Boolean = true) =
        runBlocking { chat.join(conversationId, BringExecutiveRequest(executiveId, tenant, consent, key)) }

    /**
     * Grants the tenant before joining; without the grant, joining is refused as FORBIDDEN.
     */
    private fun joined(): String = quickChat().also { t.controlPlane.grant(tenant); ok(bring(it)) }

    /**
     * Posts the text as a new user message, then starts a run triggered by that message; random
     * keys keep repeated calls from being treated as replays.
     */
    private fun start(conversationId: String, text: String): QuickChatRunDto {
        val trigger = ok(host.conversationService.postMessage(conversationId, PostMessageRequest("msg-${UUID.randomUUID()}", text)))
        return ok(host.quickChat.start(conversationId, trigger, "run-${UUID.randomUUID()}"))
    }

    /**
     * Polls up to 200 times at 50 ms, so a condition gets about 10 seconds before the test fails.
     */
    private fun await(condition: () -> Boolean) {
        repeat(200) { if (condition()) return; Thread.sleep(50) }
        fail<Unit>("condition not reached")
    }

    private fun answer(conversationId: String, text: String): QuickChatRunDto {
        val run = start(conversationId, text)
        // Waits only for the run to leave STREAMING, so the returned run may be completed, failed
        // or cancelled.
        await { ok(host.quickChat.getRun(conversationId, run.id)).status != AgentRunStatusDto.STREAMING }
        return ok(host.quickChat.getRun(conversationId, run.id))
    }

    /**
     * Runs a query with one string parameter and collects the first column of every row in order.
     */
    private fun column(sql: String, value: String): List<String> = host.database.withConnection { c ->
        c.prepareStatement(sql).use { s ->
            s.setString(1, value)
            s.executeQuery().use { r -> buildList<String> { while (r.next()) add(r.getString(1)) } }
        }
    }

    /**
     * Lists receipt outcomes for the run's work item by sequence; runs without executive
     * provenance make the `!!` throw.
     */
    private fun receipts(run: QuickChatRunDto) =
        column("SELECT outcome FROM executive_receipt WHERE work_item_id = ? ORDER BY sequence", run.executiveProvenance!!.workItemId)

    @Test
    fun `options list businesses and each executive's availability, the customer directory and the sign-in answer`() {
        val id = quickChat()
        // With no tenant given, the options list the account's businesses and select the only one,
        // biz-harbor.
        val businesses = ok(runBlocking { chat.options(id, null) })
        assertEquals(listOf(tenant), businesses.businesses.map { it.tenantId })
        assertEquals(tenant, businesses.selectedBusinessTenantId)
        val notEntitled = ok(runBlocking { chat.options(id, tenant) }).options
        assertEquals(listOf("calder", "nimbus", "vesper"), notEntitled.map { it.executiveId })
        assertTrue(notEntitled.all { !it.available && it.reason == "ENTITLEMENT_REQUIRED" })
        // A personal tenant is refused instead of being offered as a business.
        assertEquals("FORBIDDEN", code(runBlocking { chat.options(id, "personal-ada") }))
        val scope = RemoteConversationScope("acct-ada", tenant, "host-local", "workspace-local")
        // Before the grant, the customer directory for the scope is empty; after it, all three
        // executives appear.
        assertTrue(ok(runBlocking { chat.customerDirectory(scope) }).options.isEmpty())
        t.controlPlane.grant(tenant)
        assertTrue(ok(runBlocking { chat.options(id, tenant) }).options.all { it.available && it.reason == null })
        assertEquals(3, ok(runBlocking { chat.customerDirectory(scope) }).options.size)
        t.controlPlane.signOut()
        // After sign-out, options still succeed but ask for sign-in instead of returning a failure
        // code.
        assertTrue(ok(runBlocking { chat.options(id, tenant) }).authRequired)
    }

    @Test
    fun `bringing an executive checks consent, key, id and entitlement, then joins once with its marker`() {
        val id = quickChat()
        // Missing consent, a blank key and a non-executive id fail validation before entitlement
        // is checked; only the valid request reaches the FORBIDDEN answer.
        assertEquals("VALIDATION", code(bring(id, consent = false)))
        assertEquals("VALIDATION", code(bring(id, key = " ")))
        assertEquals("VALIDATION", code(bring(id, executiveId = "agent-assistant")))
        assertEquals("FORBIDDEN", code(bring(id)))
        t.controlPlane.grant(tenant)
        val events = mutableListOf<EventType>()
        // The listener is closed by `use`, so events are recorded only during the join and its
        // replay.
        host.broadcaster.addListener { events += it.type }.use {
            val join = ok(bring(id))
            assertEquals("executive-chat-advice:calder", join.commercialDecision.capability)
            val marker = ok(host.conversationService.listMessages(id)).single()
            assertEquals(MessageKind.SYSTEM, marker.kind)
            assertEquals("Calder joined for Harbor Foods in advisory mode. Earlier responses remain Quick Chat.", marker.body)
            // Replaying the same key returns an equal join and emits no more events, so exactly
            // one update and one message event are recorded.
            assertEquals(join, ok(bring(id)))
            assertEquals(listOf(EventType.CONVERSATION_UPDATED, EventType.MESSAGE_POSTED), events)
        }
        // Once calder has joined, another executive conflicts whether or not a new key is used.
        assertEquals("CONFLICT", code(bring(id, executiveId = "vesper")))
        assertEquals("CONFLICT", code(bring(id, executiveId = "vesper", key = "join-2")))
    }

    @Test
    fun `a joined executive's governed answer is streamed, completed with its receipt and shown as its public text`() {
        val id = joined()
        val run = answer(id, "how is cash")
        assertEquals(AgentRunStatusDto.COMPLETED, run.status)
        val message = ok(host.conversationService.listMessages(id)).last()
        assertEquals(MessageKind.EXECUTIVE, message.kind)
        // The test model echoes the words in reverse: "how is cash" becomes "cash is how", three
        // words.
        assertEquals("general-chat heard 3 words: cash is how", message.body)
        assertEquals(WorkItemStatus.COMPLETED, host.executives.loadWorkItem(Id(run.executiveProvenance!!.workItemId))?.status)
        assertEquals(listOf("COMPLETED"), receipts(run))
        assertEquals(listOf("FINISHED"), column("SELECT status FROM executive_advisory_objective WHERE work_item_id = ?", run.executiveProvenance!!.workItemId))
    }

    @Test
    fun `a joined nimbus answers each message through the direct runtime and the call admission`() {
        // Joins nimbus instead of calder so the answers go through the direct runtime and call
        // admission; each of the two messages gets its own run and receipt.
        val id = quickChat().also { t.controlPlane.grant(tenant); ok(bring(it, executiveId = "nimbus")) }
        for ((text, reply) in listOf("where is it" to "it is where", "cancel it please" to "please it cancel")) {
            val run = answer(id, text)
            assertEquals(AgentRunStatusDto.COMPLETED, run.status)
            assertEquals("general-chat heard 3 words: $reply", ok(host.conversationService.listMessages(id)).last().body)
            assertEquals(listOf("COMPLETED"), receipts(run))
        }
    }

    @Test
    fun `a failed model call is recorded as a failure receipt`() {
        val id = joined()
        // With the model server stopped, the run fails; the chat shows a fixed failure text and
        // the receipt records FAILED.
        t.modelStandIn.stop()
        val run = answer(id, "how is cash")
        assertEquals(AgentRunStatusDto.FAILED, run.status)
        assertEquals(listOf("FAILED"), receipts(run))
        assertEquals("Executive advice failed: no authorised output was produced.", ok(host.conversationService.listMessages(id)).last().body)
    }

    @Test
    fun `current authority is refused when the user, the admission, the account or the executive changed`() {
        val id = quickChat()
        val user = ConversationService.DEFAULT_USER_ID
        // Returns the code of the denial thrown when the current conversation is re-authorised for
        // the given user and account.
        fun denial(userId: String = user, accountId: String = "acct-ada") = assertThrows<ExecutiveChatAuthorityDeniedException> {
            runBlocking { chat.authoriseCurrentConversation(id, userId, accountId, tenant) }
        }.code
        // Before any executive has joined, re-authorisation requires an explicit admission.
        assertEquals("EXPLICIT_EXECUTIVE_ADMISSION_REQUIRED", denial())
        t.controlPlane.grant(tenant)
        val join = ok(bring(id))
        assertEquals(join, runBlocking { chat.authoriseCurrentConversation(id, user, "acct-ada", tenant) })
        assertEquals("LOCAL_USER_CHANGED", denial(userId = "someone-else"))
        assertEquals("CONVERSATION_SCOPE_CHANGED", denial(accountId = "acct-ben"))
        // Pauses calder by writing its instance row directly, after which re-authorisation reports
        // the executive as paused.
        host.executives.bootstrap()
        host.database.withConnection { c ->
            c.prepareStatement("UPDATE executive_instance SET status = ? WHERE executive_id = ?").use { s ->
                s.setString(1, "PAUSED"); s.setString(2, "calder"); s.executeUpdate()
            }
        }
        assertEquals("EXECUTIVE_PAUSED", denial())
    }

    @Test
    fun `recovery after an interrupted run cancels the executive work and finishes its objective`() {
        val id = joined()
        // A 400 ms delay per chunk keeps the run streaming long enough for its work item to be
        // seen as RUNNING.
        t.modelStandIn.chunkDelayMillis = 400
        val run = start(id, "please review the whole quarter")
        val workItemId = Id(run.executiveProvenance!!.workItemId)
        await { host.executives.loadWorkItem(workItemId)?.status == WorkItemStatus.RUNNING }
        // The next process over the same database finds the run still streaming.
        Host(host.settings).quickChat.recoverInterruptedRuns()
        assertEquals(WorkItemStatus.CANCELLED, host.executives.loadWorkItem(workItemId)?.status)
        assertEquals(listOf("FINISHED"), column("SELECT status FROM executive_advisory_objective WHERE work_item_id = ?", workItemId.value))
        // The second host is only used for recovery; stopping the test's host ends the run it left
        // streaming.
        host.stop()
    }
}
