// Stand-in for the control plane: account sign-in, tenants, commercial authorization, entitlement usage and call admission; nothing is entitled unless a test grants it in-process.
package app.stubs

import app.host.account.AccountAuthStatus
import app.host.account.AccountTenant
import app.host.account.BusinessCommercialAuthorizationSnapshot
import app.shared.contracts.http.CommercialAuthorizationEvaluateRequest
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.EntitlementGateUsageResponse
import app.shared.contracts.http.OperationsCallRequest
import app.shared.contracts.http.OperationsCallResponse
import app.shared.contracts.http.OperationsCallState
import app.shared.contracts.http.RuntimeUsageEvent
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ControlPlaneStandIn : StandIn() {
    private val json = Json { encodeDefaults = true }
    private val accounts = mapOf(
        "acct-ada" to listOf(
            AccountTenant("biz-harbor", "Harbor Foods", "BUSINESS", "ACTIVE", "OWNER"),
            AccountTenant("personal-ada", "Ada Lane", "PERSONAL", "ACTIVE", "OWNER"),
        ),
        "acct-ben" to listOf(AccountTenant("personal-ben", "Ben Ortiz", "PERSONAL", "ACTIVE", "OWNER")),
    )
    @Volatile var signedInAccountId: String? = "acct-ada"
        private set
    private val granted = ConcurrentHashMap.newKeySet<String>()
    private val decided = ConcurrentHashMap<Pair<String, String>, Pair<CommercialAuthorizationEvaluateResponse, EntitlementGateDecision>>()
    private val usage = ConcurrentHashMap<Pair<String, String>, Double>()
    private class Call(val request: OperationsCallRequest, val admissionId: String, var state: OperationsCallState)
    private val calls = ConcurrentHashMap<Pair<String, String>, Call>()

    /** Entitles the tenant to every capability and model call (tests only; no route grants). */
    fun grant(tenantId: String) { granted += tenantId }

    fun signIn(accountId: String) { require(accountId in accounts); signedInAccountId = accountId }

    fun signOut() { signedInAccountId = null }

    override fun Application.module() {
        routing {
            get("/account/session") {
                val account = signedIn(call) ?: return@get
                call.reply(AccountAuthStatus.SignedIn.serializer(), AccountAuthStatus.SignedIn(account))
            }
            get("/account/tenants") {
                val account = signedIn(call) ?: return@get
                call.reply(ListSerializer(AccountTenant.serializer()), accounts.getValue(account))
            }
            post("/tenants/{tenantId}/commercial-authorizations") {
                val account = signedIn(call) ?: return@post
                val business = accounts.getValue(account).find { it.tenantId == call.parameters["tenantId"] }
                    ?: return@post call.error(HttpStatusCode.Forbidden, "TENANT_MEMBERSHIP_REQUIRED")
                val requests = call.receive(ListSerializer(CommercialAuthorizationEvaluateRequest.serializer())) ?: return@post
                // A request under an idempotency key already answered gets that answer again.
                val answers = requests.map { decided.getOrPut(it.tenantId to it.idempotencyKey) { decision(account, it) to gate(account, it) } }
                call.reply(BusinessCommercialAuthorizationSnapshot.serializer(), BusinessCommercialAuthorizationSnapshot(
                    account, business, answers.map { it.first }, answers.map { it.second },
                ))
            }
            post("/entitlement-gate/usage") {
                val account = signedIn(call) ?: return@post
                val event = call.receive(RuntimeUsageEvent.serializer()) ?: return@post
                if (event.accountId != account || accounts.getValue(account).none { it.tenantId == event.tenantId })
                    return@post call.error(HttpStatusCode.Forbidden, "TENANT_MEMBERSHIP_REQUIRED")
                val total = usage.merge(event.tenantId to event.meterId, event.usage, Double::plus)!!
                call.reply(EntitlementGateUsageResponse.serializer(), EntitlementGateUsageResponse(event.meterId, total))
            }
            post("/entitlement-gate/call-admission/{action}") {
                val account = signedIn(call) ?: return@post
                val request = call.receive(OperationsCallRequest.serializer()) ?: return@post
                val response = admit(account, call.parameters["action"]!!, request)
                    ?: return@post call.error(HttpStatusCode.NotFound, "UNKNOWN_ACTION")
                call.reply(OperationsCallResponse.serializer(), response)
            }
        }
    }

    private fun decision(account: String, request: CommercialAuthorizationEvaluateRequest) = (request.tenantId in granted).let { allowed ->
        CommercialAuthorizationEvaluateResponse(
            request.tenantId, account, request.operation, request.requestKey, 1, CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT,
            allowed, if (allowed) CommercialAuthorizationReasonCode.ALLOW else CommercialAuthorizationReasonCode.ENTITLEMENT_REQUIRED, false,
        )
    }

    private fun gate(account: String, request: CommercialAuthorizationEvaluateRequest) = (request.tenantId in granted).let { allowed ->
        EntitlementGateDecision(
            request.tenantId, account, request.entitlement.serviceKey, request.requestKey, if (allowed) "GRANTED" else "NONE", 1,
            CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT, allowed,
            if (allowed) null else "${request.entitlement.feature}_NOT_ENTITLED", false,
        )
    }

    /** reserve -> begin (INVOKED, invocation permitted) -> settle, or reserve -> release-unused; anything else is DENIED. */
    private fun admit(account: String, action: String, request: OperationsCallRequest): OperationsCallResponse? {
        val key = request.tenantId to request.requestKey
        fun deny(reason: String) = OperationsCallResponse.denied(request, reason)
        if (request.accountId != account || accounts.getValue(account).none { it.tenantId == request.tenantId })
            return deny("TENANT_MEMBERSHIP_REQUIRED")
        if (request.tenantId !in granted) return deny("CALL_NOT_ENTITLED")
        val (from, to) = when (action) {
            "reserve" -> {
                val reserved = Call(request, "adm-" + UUID.randomUUID(), OperationsCallState.RESERVED)
                if (calls.putIfAbsent(key, reserved) != null) return deny("CALL_ALREADY_RESERVED")
                return respond(reserved, false)
            }
            "begin" -> OperationsCallState.RESERVED to OperationsCallState.INVOKED
            "settle" -> OperationsCallState.INVOKED to OperationsCallState.SETTLED
            "release-unused" -> OperationsCallState.RESERVED to OperationsCallState.RELEASED
            else -> return null
        }
        val existing = calls[key]?.takeIf { it.request == request } ?: return deny("CALL_NOT_RESERVED")
        return synchronized(existing) {
            if (existing.state != from) return deny("CALL_STATE_${existing.state}")
            existing.state = to
            respond(existing, to == OperationsCallState.INVOKED)
        }
    }

    private fun respond(call: Call, invocationPermitted: Boolean) = OperationsCallResponse(
        1, call.request.tenantId, call.request.accountId, call.request.requestKey, call.request.inputDigest,
        call.state, call.admissionId, invocationPermitted, null,
    )

    private suspend fun signedIn(call: ApplicationCall): String? =
        signedInAccountId ?: run { call.error(HttpStatusCode.Unauthorized, "ACCOUNT_SIGNED_OUT"); null }

    private suspend fun <T> ApplicationCall.reply(serializer: KSerializer<T>, value: T) =
        respondText(json.encodeToString(serializer, value), ContentType.Application.Json)

    private suspend fun ApplicationCall.error(status: HttpStatusCode, code: String) =
        respondText("""{"code":"$code"}""", ContentType.Application.Json, status)

    private suspend fun <T> ApplicationCall.receive(serializer: KSerializer<T>): T? =
        runCatching { json.decodeFromString(serializer, receiveText()) }.getOrNull()
            ?: run { error(HttpStatusCode.BadRequest, "MALFORMED_REQUEST"); null }
}
