/*
 * Runs the customer account path against a local control plane started on a free port, through a
 * real `AccountAuthCoordinator`. Executive chat authority and call admission are tested first
 * unentitled, then after `grant`. The admission tests also cover signed-out, switched-account and
 * mid-request session changes. Two helper gateways cover transport and contract failures without a
 * live session: one forwards to a chosen route, the other returns a fixed HTTP answer. Each test
 * shares the per-instance control plane, and `stop` shuts it down after the test.
 */
package app.host.account

import app.host.conversation.CustomerExecutiveChatAuthority
import app.host.conversation.CustomerOperationsCallAdmissionGateway
import app.host.module.auth.HttpResponseResult
import app.shared.contracts.http.OperationsCallRequest
import app.shared.contracts.http.OperationsCallResponse
import app.shared.contracts.http.OperationsCallState
import app.shared.contracts.http.RuntimeUsageEvent
import app.stubs.ControlPlaneStandIn
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CustomerAccountTest {
    private val controlPlane = ControlPlaneStandIn()
    /**
     * `controlPlane.start()` runs while this field is initialised and returns the port, so the
     * coordinator's base URL points at the server that was just started.
     */
    private val account = AccountAuthCoordinator("http://127.0.0.1:${controlPlane.start()}")
    private val authority = CustomerExecutiveChatAuthority(account)
    private val gateway = CustomerOperationsCallAdmissionGateway(account)
    /**
     * The tenant, account, request key and input digest here are the values that control plane
     * answers must echo back; the contract test below changes each one to provoke a denial.
     */
    private val call = OperationsCallRequest("biz-harbor", "acct-ada", "call-1", "digest-1")

    @AfterEach
    fun stop() = controlPlane.stop()

    /**
     * Casts unchecked, so any `Failure` ends the test with a `ClassCastException` instead of an
     * assertion message.
     */
    private fun <T> ok(result: AccountAuthControlPlaneResult<T>) = (result as AccountAuthControlPlaneResult.Success).value

    /**
     * Compares the whole response with `OperationsCallResponse.denied` for the same request, so
     * the state, permission flag and echoed identity are checked as well as the reason.
     */
    private fun assertDenied(reason: String, response: OperationsCallResponse) =
        assertEquals(OperationsCallResponse.denied(call, reason), response)

    /**
     * Fixes the session as signed in as acct-ada at generation 0 and always current, so only the
     * route decides the outcome; the action name is appended to `path`, so a bad prefix produces
     * an HTTP error from the real server.
     */
    private fun forwardingTo(path: String = "/entitlement-gate/call-admission/") =
        CustomerOperationsCallAdmissionGateway({ AccountAuthStatus.SignedIn("acct-ada") }, { 0L }, { true }, { action, body ->
            account.forwardLocalAccountRequest(AssessmentPortalProxyMethod.POST, path + action, body)
        })

    /**
     * Skips the network entirely and wraps the given HTTP result as a successful transport, so the
     * gateway's parsing and checks see exactly this status and body.
     */
    private fun answering(response: HttpResponseResult) =
        CustomerOperationsCallAdmissionGateway({ AccountAuthStatus.SignedIn("acct-ada") }, { 0L }, { true }, { _, _ ->
            AccountAuthControlPlaneResult.Success(response)
        })

    @Test
    fun `lists the signed-in account's active businesses`() = runBlocking {
        // Keeps only active business tenants in which the account holds a role, leaving biz-harbor
        // as the single match.
        val businesses = ok(authority.businesses()).filter { it.tenantType == "BUSINESS" && it.status == "ACTIVE" && it.role != null }
        assertEquals(listOf("biz-harbor"), businesses.map { it.tenantId })
    }

    @Test
    fun `authorises each executive on its own request and stays not entitled until granted`() = runBlocking {
        // Each executive gets its own decision; the correlation id is the request id plus the
        // executive ("c42" and "cfo" give "c42:cfo"), and the capability is
        // "executive-chat-advice:" plus the executive.
        val denied = ok(authority.authorise("biz-harbor", listOf("cfo", "ceo"), "c42"))
        assertEquals("acct-ada", denied.accountId)
        assertEquals(listOf("c42:cfo", "c42:ceo"), denied.decisions.map { it.correlationId })
        assertEquals(listOf("executive-chat-advice:cfo", "executive-chat-advice:ceo"), denied.decisions.map { it.capability })
        assertEquals(listOf("cfo", "ceo"), denied.gates.map { it.subjectKey })
        // Before a grant, every decision and gate is denied, and each gate must carry a non-blank
        // denial reason.
        assertTrue(denied.decisions.none { it.allowed } && denied.gates.none { it.allowed || it.denialReason.isNullOrBlank() })
        controlPlane.grant("biz-harbor")
        val granted = ok(authority.authorise("biz-harbor", listOf("cfo"), "c43"))
        assertTrue(granted.decisions.single().allowed && granted.gates.single().allowed)
        // An empty executive list still succeeds and returns empty decisions and gates instead of
        // a failure.
        val none = ok(authority.authorise("biz-harbor", emptyList(), "c44"))
        assertTrue(none.decisions.isEmpty() && none.gates.isEmpty())
    }

    @Test
    fun `records usage against the tenant's meter`() = runBlocking {
        val event = RuntimeUsageEvent("biz-harbor", "acct-ada", "model-tokens", 2.0, null, "c42:cfo", "work-1", "cfo",
            "exec-chat-usage-run-1", "provider-1", "model-1", "executive-chat-advice:cfo", "CANONICAL_EXECUTIVE_WORK_ITEM")
        ok(authority.recordUsage(event))
        // The meter accumulates across calls: the first event records 2.0, and this copy adds 1.5,
        // so the reported total is 3.5.
        assertEquals(3.5, ok(authority.recordUsage(event.copy(usage = 1.5))).totalUsage)
    }

    @Test
    fun `reserves, begins, settles and releases a granted call`() {
        assertDenied("CALL_NOT_ENTITLED", gateway.reserveCall(call))
        controlPlane.grant("biz-harbor")
        assertEquals(OperationsCallState.RESERVED, gateway.reserveCall(call).state)
        gateway.beginCall(call).let { assertTrue(it.state == OperationsCallState.INVOKED && it.invocationPermitted) }
        assertEquals(OperationsCallState.SETTLED, gateway.settleCall(call).state)
        // A second request key gets its own reservation, which is released without being begun or
        // settled.
        val unused = call.copy(requestKey = "call-2")
        gateway.reserveCall(unused)
        assertEquals(OperationsCallState.RELEASED, gateway.releaseUnusedCall(unused).state)
    }

    @Test
    fun `denies a signed-out or another account and a session changed in flight`() = runBlocking {
        controlPlane.grant("biz-harbor")
        controlPlane.signOut()
        assertEquals(AccountAuthControlPlaneResult.Failure(401, "ACCOUNT_SIGNED_OUT"), authority.businesses())
        assertDenied("CUSTOMER_ACCOUNT_UNAVAILABLE", gateway.reserveCall(call))
        controlPlane.signIn("acct-ben")
        // A session for a different account is refused with the same reason as no session at all.
        assertDenied("CUSTOMER_ACCOUNT_UNAVAILABLE", gateway.reserveCall(call))
        controlPlane.signIn("acct-ada")
        // Refreshes the application status so the session generation read at the start of the next
        // reservation reflects acct-ada.
        account.applicationStatus()
        // The forwarder signs in acct-ben and refreshes the status after the control plane has
        // answered. The gateway must therefore notice the generation change between request and
        // response and deny, even though the answer itself was valid.
        val switching = CustomerOperationsCallAdmissionGateway(account::applicationStatus,
            account::currentApplicationSessionGeneration, account::isApplicationSessionCurrent) { action, body ->
            account.forwardLocalAccountRequest(AssessmentPortalProxyMethod.POST, "/entitlement-gate/call-admission/$action", body)
                .also { controlPlane.signIn("acct-ben"); account.applicationStatus() }
        }
        assertDenied("CUSTOMER_SESSION_CHANGED", switching.reserveCall(call))
    }

    @Test
    fun `denies when the control plane is unreachable or answers an HTTP error`() = runBlocking {
        assertDenied("CONTROL_PLANE_HTTP_404", forwardingTo("/no-such-route/").reserveCall(call))
        // A timed-out result has no status code, so the reason is formed from a null status and
        // reads "CONTROL_PLANE_HTTP_null".
        assertDenied("CONTROL_PLANE_HTTP_null", answering(HttpResponseResult(null, "", timedOut = true)).reserveCall(call))
        controlPlane.stop()
        // Once the server is stopped, both the authority and the forwarding gateway report the
        // transport failure with no status code.
        assertEquals(AccountAuthControlPlaneResult.Failure(null, "CONTROL_PLANE_UNREACHABLE"), authority.businesses())
        assertDenied("CONTROL_PLANE_UNREACHABLE", forwardingTo().reserveCall(call))
    }

    @Test
    fun `denies an answer with a wrong contract, a malformed body or unsafe details`() {
        val reserved = """{"schemaVersion":1,"tenantId":"biz-harbor","accountId":"acct-ada","requestKey":"call-1",""" +
            """"inputDigest":"digest-1","state":"RESERVED","admissionId":"adm-1","invocationPermitted":false,"reason":null}"""
        // Derives a valid begin answer from the reserve answer by switching the state to INVOKED
        // and permitting invocation.
        val invoked = reserved.replace("RESERVED", "INVOKED").replace("\"invocationPermitted\":false", "\"invocationPermitted\":true")
        fun reserve(body: String) = answering(HttpResponseResult(200, body)).reserveCall(call)
        assertEquals(OperationsCallState.RESERVED, reserve(reserved).state)
        assertEquals(OperationsCallState.INVOKED, answering(HttpResponseResult(200, invoked)).beginCall(call).state)
        // The schema version must be the number 1: a string, a different number, null or a missing
        // field are all unsupported contracts.
        listOf("\"schemaVersion\":\"1\"", "\"schemaVersion\":2", "\"schemaVersion\":null", "\"unversioned\":1").forEach {
            assertDenied("CONTROL_PLANE_UNSUPPORTED_CONTRACT", reserve(reserved.replace("\"schemaVersion\":1", it)))
        }
        // A non-JSON body, a JSON array and an unknown state name are all treated as malformed,
        // not as an unsupported contract.
        listOf("not json", "[1]", reserved.replace("\"state\":\"RESERVED\"", "\"state\":\"LOST\"")).forEach {
            assertDenied("CONTROL_PLANE_MALFORMED", reserve(it))
        }
        // Any echoed identity field that differs from the request, or a missing admission id,
        // makes the answer unsafe even though it parses.
        listOf("\"biz-harbor\"" to "\"biz-other\"", "\"acct-ada\"" to "\"acct-ben\"", "\"call-1\"" to "\"call-9\"",
            "\"digest-1\"" to "\"digest-9\"", "\"adm-1\"" to "null").forEach { (from, to) ->
            assertDenied("CONTROL_PLANE_UNSAFE_RESPONSE", reserve(reserved.replace(from, to)))
        }
        // Invocation is permitted only by a begin that reached INVOKED.
        assertDenied("CONTROL_PLANE_UNSAFE_RESPONSE", answering(HttpResponseResult(200, invoked)).settleCall(call))
        // A begin that comes back still RESERVED is unsafe, because it did not reach INVOKED.
        assertDenied("CONTROL_PLANE_UNSAFE_RESPONSE",
            answering(HttpResponseResult(200, invoked.replace("INVOKED", "RESERVED"))).beginCall(call))
    }
}
