/*
 * Tests the quick-chat response flow on a full test host whose model echoes the prompt's words in
 * reverse. A conversation is created and a message posted; `start` then launches a run that
 * streams chunks into a response message. The helpers poll `getRun` until the run reaches a state.
 * Further tests cover start refusals, key replay, stop, shutdown, start-up recovery, automatic
 * titles and settings revisions.
 */
package app.host.model

import app.host.TestHost
import app.host.conversation.ServiceResult
import app.shared.contracts.events.EventPayload
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.contracts.http.UpdateQuickChatSettingsRequest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class QuickChatResponseTest {
    private val test = TestHost()
    private val host = test.host
    private val service = host.conversationService
    private val quickChat = host.quickChat

    @AfterEach fun close() = test.close()

    /**
     * Also throws when an `Ok` carries a null value, because `?:` cannot tell that apart from a
     * failure.
     */
    private fun <T> ok(result: ServiceResult<T>): T = (result as? ServiceResult.Ok<T>)?.value ?: error("expected Ok: $result")
    private fun code(result: ServiceResult<*>) = (result as? ServiceResult.Failure)?.code
    private fun chat(key: String = "c1", model: String? = "general-chat") = ok(service.createConversation(CreateConversationRequest(
        key, ConversationType.ONE_TO_ONE, mode = ConversationMode.QUICK_CHAT,
        quickChatConfiguration = QuickChatConfigurationDto(preferredModelDefinitionId = model))))
    /**
     * The default key comes from the body's hash, so posting the same text twice in a conversation
     * reuses the key.
     */
    private fun post(chat: String, body: String, key: String = "m-${body.hashCode()}") = ok(service.postMessage(chat, PostMessageRequest(key, body)))
    private fun run(chat: String, runId: String) = ok(quickChat.getRun(chat, runId))
    /**
     * Polls every 20 ms for up to 10 seconds, then reads the run once more and asserts the
     * condition, so a timeout fails with the last state.
     */
    private fun awaitRun(chat: String, runId: String, until: (QuickChatRunDto) -> Boolean): QuickChatRunDto {
        val deadline = System.currentTimeMillis() + 10_000
        while (!until(run(chat, runId)) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return run(chat, runId).also { assertTrue(until(it), "run did not reach the state: $it") }
    }
    private fun body(messageId: String) = host.conversations.messageById(messageId)!!.body

    @Test
    fun `a response streams in chunks that are persisted and broadcast, then completes`() {
        val chunks = CopyOnWriteArrayList<EventPayload.ModelResponseChunk>()
        // The chunk list must be thread-safe because chunks arrive from the run's streaming
        // thread.
        host.broadcaster.addListener { (it.payload as? EventPayload.ModelResponseChunk)?.let(chunks::add) }
        val c = chat()
        val started = ok(quickChat.start(c, post(c, "tell me about tides"), "r1"))
        val done = awaitRun(c, started.id) { it.status == AgentRunStatusDto.COMPLETED }
        // The answer contains eight space-separated words, matching the eight chunks and output
        // tokens checked below.
        val answer = "general-chat heard 4 words: tides about me tell"
        assertEquals(answer, body(started.responseMessageId))
        assertEquals(answer, chunks.joinToString("") { it.delta })
        assertEquals(8L, done.chunkSeq)
        assertEquals(8, done.usage?.outputTokens)
        assertNull(quickChat.activeRun(c))
    }

    @Test
    fun `a start is refused without a model, for a foreign trigger, while active, when archived and when too large`() {
        // A conversation created with no preferred model cannot start a run.
        val none = chat("c0", model = null)
        assertEquals("UNAVAILABLE", code(quickChat.start(none, post(none, "hi"), "r0")))
        val c = chat()
        val first = ok(quickChat.start(c, post(c, "first question"), "r1"))
        awaitRun(c, first.id) { it.status == AgentRunStatusDto.COMPLETED }
        // The trigger must be a user message; the run's own response message is refused.
        assertEquals("VALIDATION", code(quickChat.start(c, first.responseMessageId, "r2")))
        // 64,001 characters is one more than the trigger size allowed.
        assertEquals("VALIDATION", code(quickChat.start(c, post(c, "x".repeat(64_001)), "r3")))
        // A 200 ms chunk delay keeps the first run active, so a second start in the same
        // conversation conflicts.
        test.modelStandIn.chunkDelayMillis = 200
        val slow = ok(quickChat.start(c, post(c, "slow one"), "r4"))
        assertEquals("STATE_CONFLICT", code(quickChat.start(c, post(c, "another"), "r5")))
        // Posted while the run is active, before stop and archive, so the later start is refused
        // only because the conversation is archived.
        val later = post(c, "later")
        ok(quickChat.stop(c, slow.id, "s1"))
        ok(service.updateConversation(c, UpdateConversationRequest(archived = true)))
        assertEquals("STATE_CONFLICT", code(quickChat.start(c, later, "r6")))
    }

    @Test
    fun `a replayed start key returns the same run, with another trigger it conflicts`() {
        val c = chat()
        val trigger = post(c, "hello")
        val run = ok(quickChat.start(c, trigger, "r1"))
        awaitRun(c, run.id) { it.status == AgentRunStatusDto.COMPLETED }
        // The same key with the same trigger returns the existing run even after it has completed.
        assertEquals(run.id, ok(quickChat.start(c, trigger, "r1")).id)
        // Reusing the key with a different trigger is a conflict, not a new run.
        assertEquals("CONFLICT", code(quickChat.start(c, post(c, "other"), "r1")))
    }

    @Test
    fun `stopping a streaming run cancels it and keeps the partial body, a second stop succeeds`() {
        test.modelStandIn.chunkDelayMillis = 300
        val c = chat()
        val started = ok(quickChat.start(c, post(c, "one two three four five"), "r1"))
        assertEquals(started.id, quickChat.activeRun(c)?.id)
        // Waits for at least one chunk, so the cancelled body is non-empty but shorter than the
        // full answer.
        awaitRun(c, started.id) { it.chunkSeq >= 1 }
        ok(quickChat.stop(c, started.id, "s1"))
        // A second stop of a run that is already stopping still succeeds.
        ok(quickChat.stop(c, started.id, "s2"))
        // Gives the streaming thread time to see the stop and record the final state.
        Thread.sleep(700)
        val stopped = run(c, started.id)
        assertEquals(AgentRunStatusDto.CANCELLED, stopped.status)
        val partial = body(started.responseMessageId)
        assertTrue(partial.startsWith("general-chat ") && partial.length < "general-chat heard 5 words: five four three two one".length, partial)
        assertNull(quickChat.activeRun(c))
        // Asking another conversation for this run id returns NOT_FOUND.
        assertEquals("NOT_FOUND", code(quickChat.getRun(chat("c2"), started.id)))
    }

    @Test
    fun `shutdown interrupts an active run`() {
        test.modelStandIn.chunkDelayMillis = 300
        val c = chat()
        val started = ok(quickChat.start(c, post(c, "long answer please"), "r1"))
        runBlocking { quickChat.shutdownAndJoin() }
        assertEquals(AgentRunStatusDto.INTERRUPTED, run(c, started.id).status)
        // After shutdown the service refuses new starts.
        assertEquals("UNAVAILABLE", code(quickChat.start(c, post(c, "after"), "r2")))
    }

    @Test
    fun `start-up marks runs left active as interrupted and titles left generating as fallback`() {
        val c = chat()
        val done = ok(quickChat.start(c, post(c, "hello"), "r1")).let { r -> awaitRun(c, r.id) { it.status == AgentRunStatusDto.COMPLETED } }
        // What an earlier process left behind: a streaming run and a title being generated.
        host.runs.update(done.copy(status = AgentRunStatusDto.STREAMING, endedAt = null), "partial")
        val untitled = chat("c2")
        // Claims the automatic title so the conversation looks as if generation was left in
        // progress.
        assertTrue(host.conversations.claimAutoTitle(untitled))
        // Starting the server runs start-up recovery over the same database.
        test.serve()
        assertEquals(AgentRunStatusDto.INTERRUPTED, run(c, done.id).status)
        // Recovery released the claim, so finishing the title afterwards is rejected.
        assertFalse(host.conversations.finishAutoTitle(untitled, "late title"))
    }

    @Test
    fun `a completed response gives a default-titled chat a generated title once`() {
        val c = chat()
        val defaultTitle = ok(service.getConversation(c)).title
        val first = ok(quickChat.start(c, post(c, "tell me about tides"), "r1"))
        awaitRun(c, first.id) { it.status == AgentRunStatusDto.COMPLETED }
        val deadline = System.currentTimeMillis() + 10_000
        // The title is generated in the background, so the test polls until it moves off the
        // default.
        while (ok(service.getConversation(c)).title == defaultTitle && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val title = ok(service.getConversation(c)).title
        assertTrue(title.startsWith("general-chat heard "), title)
        val second = ok(quickChat.start(c, post(c, "and about waves"), "r2"))
        awaitRun(c, second.id) { it.status == AgentRunStatusDto.COMPLETED }
        // Gives a second title generation time to happen; the title must stay the same, because
        // only a default title is replaced.
        Thread.sleep(300)
        assertEquals(title, ok(service.getConversation(c)).title)
    }

    @Test
    fun `quick chat settings check the revision, field limits, provider without model and model availability`() {
        val c = chat()
        fun update(revision: Long, configuration: QuickChatConfigurationDto) =
            service.updateQuickChatSettings(c, UpdateQuickChatSettingsRequest(revision, configuration))
        val model = QuickChatConfigurationDto(preferredModelDefinitionId = "general-chat", tone = "warm")
        // Each accepted update raises the revision by one, from 1 to 2 here.
        assertEquals(2L, ok(update(1, model)).revision)
        // Revision 1 is now stale, so repeating the update conflicts.
        assertEquals("CONFLICT", code(update(1, model)))
        // A 257-character tone is over the limit.
        assertEquals("VALIDATION", code(update(2, model.copy(tone = "x".repeat(257)))))
        // A provider without a model is invalid.
        assertEquals("VALIDATION", code(update(2, QuickChatConfigurationDto(preferredProviderId = ModelRegistry.PROVIDER_ID))))
        // An unknown model or an unknown provider is reported as unavailable, not invalid.
        assertEquals("UNAVAILABLE", code(update(2, model.copy(preferredModelDefinitionId = "no-such-model"))))
        assertEquals("UNAVAILABLE", code(update(2, model.copy(preferredProviderId = "another-provider"))))
        // The known provider together with the model is accepted and moves the revision to 3.
        assertEquals(3L, ok(update(2, model.copy(preferredProviderId = ModelRegistry.PROVIDER_ID))).revision)
    }
}
