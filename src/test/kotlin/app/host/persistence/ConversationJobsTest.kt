/*
 * Runs the conversation service end to end against the real database file that TestHost opens,
 * covering creation, listing, updates, deletion, membership, posting, history paging, read
 * markers, full-text search and auto titles. Each test class instance builds its own host in a
 * field, so under JUnit's default per-method lifecycle every test starts on a fresh database,
 * which the AfterEach closes. Requests pass through small helpers, and results are unwrapped by
 * ok, which fails the test unless the result is Ok, or by code, which yields the failure code
 * string. A few tests reach past the service into the repository, the run store or raw SQL to
 * create states the service cannot produce on its own, such as a streaming run or an instruction
 * row.
 */
package app.host.persistence

import app.host.TestHost
import app.host.conversation.ServiceResult
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.DeleteConversationRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.MarkReadRequest
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.QuickChatSettingsDto
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.domain.MemberKind
import java.util.UUID
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test

/** The conversation jobs on a real database file, through ConversationService as the host wires it. */
class ConversationJobsTest {
    /**
     * Owns the database for this test; closing it in the AfterEach releases the file.
     */
    private val t = TestHost()
    private val service = t.host.conversationService
    private val repo = t.host.conversations

    @AfterEach
    fun close() = t.close()

    /**
     * Any result that is not ServiceResult.Ok ends the test through fail with the result's text,
     * so value is read only on success.
     */
    private fun <T> ok(result: ServiceResult<T>): T = (result as? ServiceResult.Ok ?: fail("expected Ok, got $result")).value
    /**
     * Returns null for an Ok result, so comparing it with a code string tells the failure kinds
     * apart and also fails when the call succeeded.
     */
    private fun code(result: ServiceResult<*>) = (result as? ServiceResult.Failure)?.code
    /**
     * The vararg agents become the member agent ids; a null title lets the service choose the
     * default title that the first test checks per type.
     */
    private fun create(key: String, vararg agents: String, type: ConversationType = ConversationType.ONE_TO_ONE, title: String? = null) =
        service.createConversation(CreateConversationRequest(key, type, title, agents.toList()))
    /**
     * Sends mode QUICK_CHAT; the agent list defaults to empty because a Quick Chat that names
     * agents is refused.
     */
    private fun quick(key: String, title: String? = null, type: ConversationType = ConversationType.ONE_TO_ONE, agents: List<String> = emptyList()) =
        service.createConversation(CreateConversationRequest(key, type, title, agents, ConversationMode.QUICK_CHAT))
    /**
     * A random key makes each call create a new conversation instead of replaying an earlier
     * creation.
     */
    private fun chat(title: String? = "Chat", key: String = UUID.randomUUID().toString()) = ok(create(key, "agent-assistant", title = title))
    /**
     * The key defaults to the body, so posting the same body twice to one conversation replays the
     * first post instead of adding a second message.
     */
    private fun post(id: String, body: String, key: String = body) = service.postMessage(id, PostMessageRequest(key, body))
    private fun update(id: String, req: UpdateConversationRequest) = service.updateConversation(id, req)
    /**
     * Confirmation defaults to true because an unconfirmed deletion is refused with VALIDATION.
     */
    private fun delete(id: String, key: String, confirmed: Boolean = true) = service.deleteConversation(id, DeleteConversationRequest(confirmed, key))
    private fun detail(id: String) = ok(service.getConversation(id))
    /**
     * Bodies come back in listing order and include the system markers that archive and reopen
     * add.
     */
    private fun bodies(id: String) = ok(service.listMessages(id)).map { it.body }

    @Test
    fun `creation builds each type, enforces the member and Quick Chat rules and replays its key`() {
        val one = ok(create("k1", "agent-assistant"))
        val group = ok(create("k2", "agent-assistant", "agent-researcher", type = ConversationType.GROUP))
        val room = ok(create("k3", "agent-researcher", type = ConversationType.PROJECT_ROOM))
        // With no title given, each type takes its own default: ONE_TO_ONE gives "Agent Chat",
        // GROUP "Group Chat", PROJECT_ROOM "Project Room".
        assertEquals(listOf("Agent Chat", "Group Chat", "Project Room"), listOf(one, group, room).map { detail(it).title })
        // The group holds the user plus both agents; sorting by enum order keeps the check
        // independent of storage order.
        assertEquals(listOf(MemberKind.USER, MemberKind.AGENT, MemberKind.AGENT), detail(group).members.map { it.kind }.sorted())
        // The same key with the same request replays and returns the existing id.
        assertEquals(one, ok(create("k1", "agent-assistant")))
        // The same key with a different agent is a CONFLICT instead of a replay.
        assertEquals("CONFLICT", code(create("k1", "agent-researcher")))
        // Exactly three conversations exist, so neither the replay nor the conflict created a row.
        assertEquals(3, ok(service.listConversations(false, false, null)).size)
        // A one-to-one chat with two agents, a group with none and an unknown agent id are each
        // refused as VALIDATION.
        assertEquals("VALIDATION", code(create("k4", "agent-assistant", "agent-researcher")))
        assertEquals("VALIDATION", code(create("k5", type = ConversationType.GROUP)))
        assertEquals("VALIDATION", code(create("k6", "agent-nobody")))

        val q = ok(quick("q1"))
        assertEquals(q, ok(quick("q1")))
        // A repeat of key q1 with a different title conflicts, and key k1, first used by a normal
        // creation, conflicts here too, so the modes share one key space.
        assertEquals("CONFLICT", code(quick("q1", title = "Other")))
        assertEquals("CONFLICT", code(quick("k1")))
        assertEquals("VALIDATION", code(quick("q2", type = ConversationType.GROUP)))
        assertEquals("VALIDATION", code(quick("q3", agents = listOf("agent-assistant"))))
        // A request that passes a Quick Chat configuration together with a member agent, without
        // the QUICK_CHAT mode argument, is refused as VALIDATION.
        assertEquals("VALIDATION", code(service.createConversation(CreateConversationRequest("q4", ConversationType.ONE_TO_ONE,
            memberAgentIds = listOf("agent-assistant"), quickChatConfiguration = QuickChatConfigurationDto()))))
        detail(q).let {
            assertEquals("New chat", it.title)
            // A new Quick Chat takes the title "New chat", starts its settings at revision 1 and
            // has the user as its only member.
            assertEquals(1L, it.quickChatSettings?.revision)
            assertEquals(listOf(MemberKind.USER), it.members.map { m -> m.kind })
        }
    }

    @Test
    fun `the list filters archived, pinned and title, and the detail counts unread messages`() {
        val alpha = chat("Alpha plans")
        val beta = chat("Beta")
        ok(update(beta, UpdateConversationRequest(pinned = true)))
        ok(update(alpha, UpdateConversationRequest(archived = true)))
        // By default the list hides archived chats, skips the pinned-only filter and has no title
        // query.
        fun list(archived: Boolean = false, pinned: Boolean = false, q: String? = null) =
            ok(service.listConversations(archived, pinned, q)).map { it.title }
        assertEquals(listOf("Beta"), list())
        // Including archived chats shows both, with the pinned Beta before the archived Alpha
        // plans.
        assertEquals(listOf("Beta", "Alpha plans"), list(archived = true))
        assertEquals(listOf("Beta"), list(archived = true, pinned = true))
        // The lowercase query "alp" still finds "Alpha plans", so the title match ignores case.
        assertEquals(listOf("Alpha plans"), list(archived = true, q = "alp"))
        ok(post(beta, "one")); ok(post(beta, "two"))
        // The user's own two posts count as unread until markRead moves the marker, and the list
        // row reports the same count as the detail.
        assertEquals(2, detail(beta).unreadCount)
        assertEquals(2, ok(service.listConversations(false, false, null)).single().unreadCount)
    }

    @Test
    fun `rename, pin, mute, archive and reopen leave markers, and an archived chat takes no messages`() {
        val id = chat()
        // One update can set the title, pin and mute at once.
        ok(update(id, UpdateConversationRequest(title = "Renamed", pinned = true, muted = true)))
        ok(update(id, UpdateConversationRequest(archived = true)))
        detail(id).let { assertTrue(it.title == "Renamed" && it.pinned && it.muted && it.archived) }
        // An archived conversation refuses new posts with STATE_CONFLICT.
        assertEquals("STATE_CONFLICT", code(post(id, "hi")))
        ok(update(id, UpdateConversationRequest(archived = false)))
        assertFalse(detail(id).archived)
        // Only archive and reopen leave system messages; the rename, pin and mute leave none.
        assertEquals(listOf("Conversation archived", "Conversation reopened"), bodies(id))
        // A 121-character title is refused.
        assertEquals("VALIDATION", code(update(id, UpdateConversationRequest(title = "x".repeat(121)))))
        assertEquals("NOT_FOUND", code(update("missing", UpdateConversationRequest(pinned = true))))
    }

    /**
     * Builds a run for the given conversation with the id "run-" plus that id and the given
     * status, while every other field stays fixed.
     */
    private fun run(conversationId: String, status: AgentRunStatusDto) = QuickChatRunDto(
        "run-$conversationId", conversationId, "trigger", "response", "general-chat", "m", "M", "p", "P",
        ExecutionLocation.CLOUD, status, QuickChatSettingsDto(1, QuickChatConfigurationDto()), Clock.System.now(),
    )

    @Test
    fun `deletion needs confirmation and a key, replays it, and is refused while a response runs or governed records exist`() {
        // The fixed creation key lets the test show later that the key stays taken after the
        // conversation is deleted.
        val id = chat(key = "create-1")
        ok(post(id, "bye"))
        assertEquals("VALIDATION", code(delete(id, "d1", confirmed = false)))
        ok(delete(id, "d1"))
        // Repeating a deletion with the same key replays as success instead of reporting
        // NOT_FOUND.
        ok(delete(id, "d1"))
        assertEquals("NOT_FOUND", code(service.getConversation(id)))
        // After deletion the creation key still yields CONFLICT and is not free to reuse.
        assertEquals("CONFLICT", code(create("create-1", "agent-assistant")))
        // A new deletion key on a conversation that is already gone gets NOT_FOUND, while d1 above
        // replayed.
        assertEquals("NOT_FOUND", code(delete(id, "d9")))

        val busy = chat()
        // Key d1 is already bound to another conversation's deletion, so reusing it here
        // conflicts.
        assertEquals("CONFLICT", code(delete(busy, "d1")))
        // A STREAMING run on the conversation blocks deletion until it is updated to COMPLETED.
        t.host.runs.insert(run(busy, AgentRunStatusDto.STREAMING), "start-1")
        assertEquals("STATE_CONFLICT", code(delete(busy, "d2")))
        t.host.runs.update(run(busy, AgentRunStatusDto.COMPLETED), "done")
        ok(delete(busy, "d2"))
        // Deleting the conversation records the run's key "start-1" as deleted.
        assertTrue(t.host.runs.wasKeyDeleted("start-1"))

        val governed = chat()
        // An instruction row that points at the conversation is inserted directly, since the
        // service offers no way to create one.
        t.host.database.withConnection { c ->
            c.prepareStatement("INSERT INTO instruction(id, conversation_id) VALUES('i1', ?)").use { it.setString(1, governed); it.executeUpdate() }
        }
        assertEquals("STATE_CONFLICT", code(delete(governed, "d3")))
        // The refused deletion leaves the conversation in place.
        assertTrue(repo.conversationExists(governed))
    }

    @Test
    fun `agents are listed and added or removed as members, but not in a Quick Chat`() {
        // The agent catalogue holds exactly two agents, Assistant and Researcher.
        assertEquals(listOf("Assistant", "Researcher"), ok(service.listAgents()).map { it.name })
        val id = chat()
        ok(service.addMember(id, "agent-researcher"))
        assertEquals(listOf("agent-assistant", "agent-researcher"), detail(id).members.filter { it.kind == MemberKind.AGENT }.map { it.refId })
        ok(service.removeMember(id, "agent-researcher"))
        assertEquals(listOf("agent-assistant"), detail(id).members.filter { it.kind == MemberKind.AGENT }.map { it.refId })
        assertEquals("VALIDATION", code(service.addMember(id, "agent-nobody")))
        // Membership cannot change in a Quick Chat: adding an agent there is STATE_CONFLICT, not
        // VALIDATION.
        assertEquals("STATE_CONFLICT", code(service.addMember(ok(quick("q")), "agent-assistant")))
    }

    @Test
    fun `posting replays its key and refuses another body, an empty body and an assigned non-member`() {
        val id = chat()
        val first = ok(post(id, "hello", "p1"))
        // Replaying key p1 with the same body returns the first message's id.
        assertEquals(first, ok(post(id, "hello", "p1")))
        // Reusing key p1 with another body is refused as VALIDATION, unlike the CONFLICT that a
        // reused creation key gets.
        assertEquals("VALIDATION", code(post(id, "changed", "p1")))
        assertEquals("VALIDATION", code(post(id, "  ", "p2")))
        // A message may only be assigned to an agent that is a member; the researcher is not one
        // here.
        assertEquals("VALIDATION", code(service.postMessage(id, PostMessageRequest("p3", "x", assignedAgentId = "agent-researcher"))))
        ok(service.postMessage(id, PostMessageRequest("p4", "for you", assignedAgentId = "agent-assistant")))
        // Only two messages are stored: the replay and every refusal added nothing.
        assertEquals(listOf("hello", "for you"), bodies(id))
        assertEquals("NOT_FOUND", code(post("missing", "x")))
    }

    @Test
    fun `history pages backwards with a cursor and mark read moves the unread count forward only`() {
        val id = chat()
        val ids = (1..5).map { ok(post(id, "m$it")) }
        assertEquals((1..5).map { "m$it" }, bodies(id))
        // A null cursor starts from the newest end, and each page lists its items oldest first: a
        // size of 2 gives m4, m5 and then m2, m3.
        val newest = ok(service.listMessagePage(id, 2, null))
        assertEquals(listOf("m4", "m5"), newest.items.map { it.body })
        assertEquals(listOf("m2", "m3"), ok(service.listMessagePage(id, 2, newest.nextCursor)).items.map { it.body })
        val foreign = ok(post(chat(), "elsewhere"))
        // A cursor taken from another conversation's message is NOT_FOUND, not an empty page.
        assertEquals("NOT_FOUND", code(service.listMessagePage(id, 2, foreign)))

        ok(service.markRead(MarkReadRequest(id, ids[2])))
        // Marking m3 read leaves m4 and m5, so the count is 2.
        assertEquals(2, detail(id).unreadCount)
        assertEquals(ids[2], detail(id).lastReadMessageId)
        ok(service.markRead(MarkReadRequest(id, ids[0])))
        // Marking the older m1 does not move the marker back, so the count and last read id stay
        // put.
        assertEquals(2, detail(id).unreadCount)
        assertEquals("VALIDATION", code(service.markRead(MarkReadRequest(id, foreign))))
        // A null message id marks everything read.
        ok(service.markRead(MarkReadRequest(id, null)))
        assertEquals(0, detail(id).unreadCount)
    }

    @Test
    fun `search finds full-text words and prefixes and follows body updates`() {
        val id = chat()
        val budget = ok(post(id, "quarterly budget review"))
        ok(post(id, "ticket au-msg-0009 opened"))
        fun search(q: String) = repo.searchMessages(q).map { it.body }
        assertEquals(listOf("quarterly budget review"), search("budget"))
        // A trailing asterisk matches by word prefix.
        assertEquals(listOf("quarterly budget review"), search("quart*"))
        // The hyphenated token is found through the LIKE search, not the full-text one.
        assertEquals(listOf("ticket au-msg-0009 opened"), repo.searchMessagesLike("au-msg-0009").map { it.body })
        repo.updateMessageBody(budget, "annual plan")
        // After the body changes, the old word no longer matches and the new one does, so the
        // search index follows updates.
        assertEquals(emptyList<String>(), search("budget"))
        assertEquals(listOf("annual plan"), search("annual"))
    }

    @Test
    fun `an auto title is pending, claimed once, finished once and recovered when left unfinished`() {
        val id = ok(create("t1", "agent-assistant"))
        // A conversation created with an explicit title has no auto title pending.
        assertFalse(repo.autoTitlePending(chat("Mine")))
        assertTrue(repo.autoTitlePending(id))
        assertTrue(repo.claimAutoTitle(id))
        // A second claim fails, so only one worker can take the title job.
        assertFalse(repo.claimAutoTitle(id))
        assertTrue(repo.finishAutoTitle(id, "Budget talk"))
        // Finishing works once; the second attempt returns false and does not overwrite the title.
        assertFalse(repo.finishAutoTitle(id, "Again"))
        assertEquals("Budget talk", detail(id).title)
        val left = ok(create("t2", "agent-assistant"))
        assertTrue(repo.claimAutoTitle(left))
        // Only "left" is claimed and unfinished, so recovery resets one job; after that a late
        // finish fails and the default title stays.
        assertEquals(1, repo.recoverUnfinishedAutoTitles())
        assertFalse(repo.finishAutoTitle(left, "Late"))
        assertEquals("Agent Chat", detail(left).title)
    }
}
