/*
 * Drives the persistence repositories directly on a TestHost database, below the conversation
 * service: remote conversation scopes, Quick Chat runs, executive joins, message appends at a
 * sequence, transaction rollback and reopening the schema. Conversations that other records need
 * are created through the service, so they exist as real rows. Several checks depend on
 * exceptions: a duplicate scope binding raises SQLException, a join inserted outside a transaction
 * or an update to an unknown run raises IllegalStateException, and a join conflict raises
 * ExecutiveChatJoinConflict.
 */
package app.host.persistence

import app.host.TestHost
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.ExecutiveChatAuthorizationDto
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.ExecutiveChatScope
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.QuickChatSettingsDto
import app.host.conversation.ServiceResult
import app.shared.domain.MemberKind
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RepositoriesTest {
    private val t = TestHost()
    private val host = t.host

    @AfterEach
    fun close() = t.close()

    /**
     * The cast to Ok throws ClassCastException if the creation fails, which fails the test.
     */
    private fun chat(key: String) = (host.conversationService.createConversation(
        CreateConversationRequest(key, ConversationType.ONE_TO_ONE, "Chat", listOf("agent-assistant"))) as ServiceResult.Ok).value

    @Test
    fun `a remote scope binds once and permits only its own account, tenant, host and workspace`() {
        val scope = RemoteConversationScope("acct", "tenant", "host", "ws-local")
        // c1 is bound with the creation fingerprint "fp" and c2 without one, so creationMatches is
        // true only where a stored fingerprint equals the given one; c2 fails even for "fp".
        host.remoteConversations.bind("c1", scope, "fp")
        host.remoteConversations.bind("c2", scope)
        assertTrue(host.remoteConversations.creationMatches("c1", "fp"))
        assertFalse(host.remoteConversations.creationMatches("c1", "other"))
        assertFalse(host.remoteConversations.creationMatches("c2", "fp"))
        assertEquals(scope, host.remoteConversations.scope("c1"))
        assertTrue(host.remoteConversations.permits("c1", scope))
        // Changing any one part of the scope, here the tenant, is enough to be denied, and an
        // unbound conversation is never permitted.
        assertFalse(host.remoteConversations.permits("c1", scope.copy(tenantId = "t2")))
        assertFalse(host.remoteConversations.permits("c3", scope))
        // A second bind of c1 is rejected by the database and is not overwritten.
        assertThrows<java.sql.SQLException> { host.remoteConversations.bind("c1", scope) }
    }

    @Test
    fun `a Quick Chat run round-trips by id and key, with its partial body and active state`() {
        val runs = host.runs
        val run = QuickChatRunDto("r1", "c1", "t1", "m1", "general-chat", "m", "M", "p", "P", ExecutionLocation.CLOUD,
            AgentRunStatusDto.STREAMING, QuickChatSettingsDto(1, QuickChatConfigurationDto()), Clock.System.now())
        // Insert reports one row written; the run can then be read back by id, by its key and as
        // the conversation's active run.
        assertEquals(1, runs.insert(run, "key-1"))
        assertEquals(run, runs.byId("r1"))
        assertEquals(run, runs.byKey("key-1"))
        assertEquals(run, runs.active("c1"))
        assertEquals(listOf(run), runs.interruptible())
        // A run starts with an empty partial body, and each update replaces it with the text
        // passed.
        assertEquals("", runs.partial("r1"))
        runs.update(run.copy(chunkSeq = 2), "Hello wor")
        assertEquals("Hello wor", runs.partial("r1"))
        assertEquals(1, runs.activeCount())
        // A COMPLETED run is no longer active, and the active count drops to zero.
        runs.update(run.copy(status = AgentRunStatusDto.COMPLETED), "Hello world")
        assertNull(runs.active("c1"))
        assertEquals(0, runs.activeCount())
        // The key of a run that still exists is not reported as deleted.
        assertFalse(runs.wasKeyDeleted("key-1"))
        // Updating a run id that was never inserted throws instead of silently writing nothing.
        assertThrows<IllegalStateException> { runs.update(run.copy(id = "r2"), "") }
    }

    /**
     * Builds a join for the given conversation and id with fixed fields: an allowing commercial
     * decision and a denied entitlement gate.
     */
    private fun join(conversationId: String, id: String) = ExecutiveChatJoinDto(
        id, conversationId, "calder", "Calder", "Chief Strategist", "biz", "Harbor", "acct", ExecutiveChatScope.CONVERSATION_ADVISE,
        1, 1, "m-sha", "p-sha", "fp", 0, Clock.System.now(),
        CommercialAuthorizationEvaluateResponse("biz", "acct", "chat", "corr", 1,
            CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT, true, CommercialAuthorizationReasonCode.ALLOW, false),
        EntitlementGateDecision.denied("biz", "NONE", "corr", "chat"),
    )

    @Test
    fun `an executive join needs a transaction, joins once and replays only its own choices`() {
        val joins = host.joins
        val id = chat("c")
        val join = join(id, "j1")
        // Inserting a join outside a transaction throws; inside one it writes one row.
        assertThrows<IllegalStateException> { joins.insert(join, "key", "fp") }
        assertEquals(1, host.conversations.transaction { joins.insert(join, "key", "fp") })
        assertEquals(join, joins.get(id))
        assertEquals(join, joins.replay("key", "fp"))
        // Replay returns the stored join only when both the key and the fingerprint match; a
        // changed fingerprint conflicts.
        assertThrows<ExecutiveChatJoinConflict> { joins.replay("key", "changed") }
        // A second join on the same conversation conflicts even with a new key, so each
        // conversation joins once.
        assertThrows<ExecutiveChatJoinConflict> { host.conversations.transaction { joins.insert(join(id, "j2"), "key-2", "fp") } }
        val detail = host.conversations.getConversation(id, app.host.conversation.ConversationService.DEFAULT_USER_ID)!!
        assertEquals(join, detail.executiveJoin)
        // The join shows up in the conversation detail as a single EXECUTIVE member.
        assertEquals("Calder", detail.members.single { it.kind == MemberKind.EXECUTIVE }.name)
        assertEquals(1, joins.recordDecision("run-1", "j1", ExecutiveChatAuthorizationDto(join.commercialDecision, join.commercialGate)))
    }

    @Test
    fun `an append at a taken seq moves to the next free one and a stored copy wins`() {
        val id = chat("c")
        val marker = MessageDto("x1", id, "system", MemberKind.USER, "System", kind = MessageKind.SYSTEM, body = "a", createdAt = Clock.System.now())
        // Appending at a free sequence returns that sequence.
        assertEquals(1, host.conversations.appendMessage(marker, 1))
        // A new message asked for the taken sequence 1 is placed at the next free one, 2.
        assertEquals(2, host.conversations.appendMessage(marker.copy(id = "x2"), 1, forceSystem = true))
        // Re-appending x1 at sequence 5 returns 5 but adds no second row: the listing still holds
        // x1 and x2 only.
        assertEquals(5, host.conversations.appendMessage(marker, 5))
        assertEquals(listOf("x1", "x2"), host.conversations.listMessages(id).map { it.id })
    }

    @Test
    fun `a transaction rolls back on failure and the schema reapplies on a second open`() {
        val db = host.database
        assertThrows<IllegalStateException> {
            // The error inside the block throws IllegalStateException, so the transaction rolls
            // back the workspace insert.
            db.transaction { host.conversations.ensureWorkspace("ws-2", "Two", "/tmp"); error("fail") }
        }
        // The existing ws-local yields 0 rows, while ws-2 yields 1, which proves the rolled-back
        // insert left nothing behind.
        assertEquals(0, host.conversations.ensureWorkspace("ws-local", "Local", "/tmp"))
        assertEquals(1, host.conversations.ensureWorkspace("ws-2", "Two", "/tmp"))
        val path = host.settings.string("host.database")
        // Opening a second Database on the same file reapplies the schema without failing, and the
        // two agents are still listed.
        assertEquals(2, ConversationRepository(Database(path)).listAgents().size)
    }
}
