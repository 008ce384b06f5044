/*
 * Talks to the control plane over HTTP and turns every answer into an
 * AccountAuthControlPlaneResult. send issues the request, turns timeouts into timedOut results and
 * notes 401s; call then maps I/O failures, non-success statuses and bodies that fail to decode to
 * failure codes. At the same time it tracks the signed-in account: a 401, a session answer and a
 * commercial-authorization answer each report an account id, or null, to observe, which starts a
 * new generation whenever that id changes. forwardLocalAccountRequest uses send directly and skips
 * call's mapping.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.shared.contracts.http.CommercialAuthorizationEvaluateRequest
import app.shared.contracts.http.EntitlementGateUsageResponse
import app.shared.contracts.http.RuntimeUsageEvent

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import java.io.IOException

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The host's view of the account signed in at the control plane (baseUrl). Every answer comes back
 * as an AccountAuthControlPlaneResult; the session generation changes whenever the observed
 * signed-in account changes or signs out, so callers can drop answers that belong to an earlier one.
 */
class AccountAuthCoordinator(private val baseUrl: String) {
    private val json = Json { encodeDefaults = true }
    /**
     * With expectSuccess off, non-success statuses do not throw; call checks them itself. Requests
     * time out after 15 s overall and connections after 5 s.
     */
    private val client = HttpClient(CIO) {
        expectSuccess = false
        install(HttpTimeout) { requestTimeoutMillis = 15_000; connectTimeoutMillis = 5_000 }
    }
    /**
     * observed and observedAccountId change only under this lock.
     */
    private val lock = Any()
    private var observed = false
    private var observedAccountId: String? = null
    /**
     * Volatile so the generation readers see the latest value without taking the lock.
     */
    @Volatile private var generation = 0L

    /**
     * Every failure, including a timeout, an unreachable control plane or a malformed body, is
     * reported as SignedOut. Only a successful answer records its account id.
     */
    suspend fun applicationStatus(): AccountAuthStatus =
        when (val result = call(HttpMethod.Get, "/account/session", null, AccountAuthStatus.SignedIn.serializer())) {
            is AccountAuthControlPlaneResult.Success -> result.value.also { observe(it.accountId) }
            // 401 was already observed as a sign-out; an unreachable control plane leaves the
            // observed account as it was.
            is AccountAuthControlPlaneResult.Failure -> AccountAuthStatus.SignedOut
        }

    fun currentApplicationSessionGeneration(): Long = generation

    /**
     * An answer stamped with generation 2 stops being current once a sign-out or an account switch
     * moves the generation to 3.
     */
    fun isApplicationSessionCurrent(generation: Long): Boolean = generation == this.generation

    suspend fun workspaces(): AccountAuthControlPlaneResult<List<AccountTenant>> =
        call(HttpMethod.Get, "/account/tenants", null, ListSerializer(AccountTenant.serializer()))

    /**
     * A successful snapshot also records its account id, so a switch detected here starts a new
     * generation.
     */
    suspend fun businessCommercialAuthorizations(
        tenantId: String,
        requests: List<CommercialAuthorizationEvaluateRequest>,
    ): AccountAuthControlPlaneResult<BusinessCommercialAuthorizationSnapshot> =
        call(HttpMethod.Post, "/tenants/$tenantId/commercial-authorizations",
            json.encodeToString(ListSerializer(CommercialAuthorizationEvaluateRequest.serializer()), requests),
            BusinessCommercialAuthorizationSnapshot.serializer(),
        ).also { if (it is AccountAuthControlPlaneResult.Success) observe(it.value.accountId) }

    suspend fun recordExecutiveChatUsage(event: RuntimeUsageEvent): AccountAuthControlPlaneResult<EntitlementGateUsageResponse> =
        call(HttpMethod.Post, "/entitlement-gate/usage", json.encodeToString(RuntimeUsageEvent.serializer(), event),
            EntitlementGateUsageResponse.serializer())

    /**
     * Passes a request through unchanged and hands back the raw answer. An unreachable control
     * plane throws IOException, which the caller maps itself.
     */
    suspend fun forwardLocalAccountRequest(
        method: AssessmentPortalProxyMethod, path: String, body: String,
    ): AccountAuthControlPlaneResult<HttpResponseResult> =
        AccountAuthControlPlaneResult.Success(send(HttpMethod.parse(method.name), path, body))

    /**
     * The order of checks fixes the code: IOException gives CONTROL_PLANE_UNREACHABLE, a timeout
     * gives CONTROL_PLANE_TIMEOUT, a non-ok status gives the body's code, and a body that fails to
     * decode gives CONTROL_PLANE_MALFORMED.
     */
    private suspend fun <T> call(
        method: HttpMethod, path: String, body: String?, serializer: KSerializer<T>,
    ): AccountAuthControlPlaneResult<T> {
        val response = try {
            send(method, path, body)
        } catch (e: IOException) {
            return AccountAuthControlPlaneResult.Failure(null, "CONTROL_PLANE_UNREACHABLE")
        }
        if (response.timedOut) return AccountAuthControlPlaneResult.Failure(null, "CONTROL_PLANE_TIMEOUT")
        if (!response.isOk) return AccountAuthControlPlaneResult.Failure(response.status, errorCode(response))
        return try {
            AccountAuthControlPlaneResult.Success(json.decodeFromString(serializer, response.body))
        } catch (e: SerializationException) {
            AccountAuthControlPlaneResult.Failure(response.status, "CONTROL_PLANE_MALFORMED")
        } catch (e: IllegalArgumentException) {
            AccountAuthControlPlaneResult.Failure(response.status, "CONTROL_PLANE_MALFORMED")
        }
    }

    /**
     * Timeouts come back as a result with a null status and timedOut set. Other exceptions,
     * IOException among them, pass to the caller.
     */
    private suspend fun send(method: HttpMethod, path: String, body: String?): HttpResponseResult {
        val response = try {
            client.request(baseUrl.trimEnd('/') + path) {
                this.method = method
                if (body != null) { contentType(ContentType.Application.Json); setBody(body) }
            }
        } catch (e: HttpRequestTimeoutException) {
            return HttpResponseResult(null, "", timedOut = true)
        } catch (e: SocketTimeoutException) {
            return HttpResponseResult(null, "", timedOut = true)
        }
        val status = response.status.value
        // A 401 means the control plane has no signed-in account any more.
        if (status == 401) observe(null)
        return HttpResponseResult(status, response.bodyAsText())
    }

    /**
     * Uses the body's top-level "code" field when the body is a JSON object that has one.
     * Otherwise it falls back, for example to CONTROL_PLANE_HTTP_503.
     */
    private fun errorCode(response: HttpResponseResult): String = runCatching {
        json.parseToJsonElement(response.body).jsonObject["code"]?.jsonPrimitive?.content
    }.getOrNull() ?: "CONTROL_PLANE_HTTP_${response.status}"

    // The first observation only records the account; each later change starts a new generation.
    private fun observe(accountId: String?) = synchronized(lock) {
        // Trace: observe("a") leaves the generation at 0, observe("a") again changes nothing,
        // observe(null) makes it 1, and observe("b") makes it 2.
        if (observed && accountId != observedAccountId) generation++
        observed = true
        observedAccountId = accountId
    }
}
