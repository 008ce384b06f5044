/*
 * Admits customer model calls by sending reserve, begin, settle and release-unused actions through
 * one shared invoke path to the control plane. invoke checks that the signed-in account matches
 * the request and that the session is still current, then forwards the JSON-encoded request. After
 * the reply it checks the session again, then the HTTP status, the schema version and the body's
 * identity fields. Each failed check is turned into a denied response by deny, which logs the
 * action and reason. Each call blocks its thread until the suspend lambdas finish.
 */
package app.host.conversation

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AccountAuthStatus
import app.host.account.AssessmentPortalProxyMethod
import app.host.module.auth.HttpResponseResult
import app.shared.contracts.http.OperationsCallAdmissionGateway
import app.shared.contracts.http.OperationsCallRequest
import app.shared.contracts.http.OperationsCallResponse
import app.shared.contracts.http.OperationsCallState

import java.io.IOException

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.slf4j.LoggerFactory

/**
 * Admits customer model calls through the control-plane call-admission endpoints, denying the call
 * whenever the signed-in account or session does not match or the response cannot be trusted.
 */
internal class CustomerOperationsCallAdmissionGateway(
    private val accountStatus: suspend () -> AccountAuthStatus,
    private val sessionGeneration: () -> Long,
    private val sessionCurrent: (Long) -> Boolean,
    private val forward: suspend (action: String, body: String) ->
        AccountAuthControlPlaneResult<HttpResponseResult>,
) : OperationsCallAdmissionGateway {
    private val logger = LoggerFactory.getLogger(CustomerOperationsCallAdmissionGateway::class.java)
    /**
     * encodeDefaults writes fields left at their default values into the forwarded body as well.
     */
    private val json = Json { encodeDefaults = true }

    /**
     * Binds the lambdas to the coordinator, so "release-unused" is posted to
     * "/entitlement-gate/call-admission/release-unused".
     */
    constructor(
        account: AccountAuthCoordinator,
    ) : this(
        accountStatus = account::applicationStatus,
        sessionGeneration = account::currentApplicationSessionGeneration,
        sessionCurrent = account::isApplicationSessionCurrent,
        forward = { action, body ->
            account.forwardLocalAccountRequest(
                AssessmentPortalProxyMethod.POST,
                "/entitlement-gate/call-admission/$action",
                body,
            )
        },
    )

    override fun reserveCall(request: OperationsCallRequest): OperationsCallResponse =
        invoke(request, "reserve")

    override fun beginCall(request: OperationsCallRequest): OperationsCallResponse =
        invoke(request, "begin")

    override fun settleCall(request: OperationsCallRequest): OperationsCallResponse =
        invoke(request, "settle")

    override fun releaseUnusedCall(request: OperationsCallRequest): OperationsCallResponse =
        invoke(request, "release-unused")

    private fun invoke(request: OperationsCallRequest, action: String): OperationsCallResponse = runBlocking {
        // The generation is captured before any suspending call, so a session switch during the
        // status lookup or the forward is caught by comparing against this value.
        val startedGeneration = sessionGeneration()
        val status = accountStatus()
        // For example, a signed-in account "a1" serving a request for account "a2" is denied
        // before anything is forwarded.
        if (status !is AccountAuthStatus.SignedIn || status.accountId != request.accountId ||
            !sessionCurrent(startedGeneration)
        ) {
            return@runBlocking deny(action, request, "CUSTOMER_ACCOUNT_UNAVAILABLE")
        }

        val result = try {
            forward(action, json.encodeToString(OperationsCallRequest.serializer(), request))
        } catch (e: IOException) {
            return@runBlocking deny(action, request, "CONTROL_PLANE_UNREACHABLE")
        }
        // A successful reply obtained under a session that has since changed is discarded.
        if (!sessionCurrent(startedGeneration)) {
            return@runBlocking deny(action, request, "CUSTOMER_SESSION_CHANGED")
        }
        // A control-plane Failure passes its own code through as the denial reason.
        when (result) {
            is AccountAuthControlPlaneResult.Failure -> deny(action, request, result.code)
            is AccountAuthControlPlaneResult.Success -> {
                val response = result.value
                if (response.timedOut || !response.isOk) {
                    // A 503 reply, for example, is denied as "CONTROL_PLANE_HTTP_503".
                    return@runBlocking deny(action, request, "CONTROL_PLANE_HTTP_${response.status}")
                }
                val parsed = try {
                    // The jsonObject and jsonPrimitive accessors throw on a non-object body or a
                    // non-primitive field, and the catches below map that to
                    // CONTROL_PLANE_MALFORMED.
                    val version = Json.parseToJsonElement(response.body)
                        .jsonObject["schemaVersion"]?.jsonPrimitive
                    // Only an unquoted 1 passes: "1" as a string, 1.0, null or a missing field are
                    // rejected before the full decode.
                    if (version == null || version.isString || version.content != "1") {
                        return@runBlocking deny(action, request, "CONTROL_PLANE_UNSUPPORTED_CONTRACT")
                    }
                    Json.decodeFromString(OperationsCallResponse.serializer(), response.body)
                } catch (e: SerializationException) {
                    return@runBlocking deny(action, request, "CONTROL_PLANE_MALFORMED")
                } catch (e: IllegalArgumentException) {
                    return@runBlocking deny(action, request, "CONTROL_PLANE_MALFORMED")
                } catch (e: IllegalStateException) {
                    return@runBlocking deny(action, request, "CONTROL_PLANE_MALFORMED")
                }
                // The reply must echo the request's tenant, account, request key and input digest,
                // so a reply describing another call is refused.
                val identityPreserved = parsed.tenantId == request.tenantId &&
                    parsed.accountId == request.accountId &&
                    parsed.requestKey == request.requestKey &&
                    parsed.inputDigest == request.inputDigest
                // Any state other than DENIED must carry a non-blank admissionId.
                val detailsSafe = parsed.state == OperationsCallState.DENIED || !parsed.admissionId.isNullOrBlank()
                // Only a begin call that reached INVOKED may permit the invocation.
                val beginGateValid = !parsed.invocationPermitted ||
                    (action == "begin" && parsed.state == OperationsCallState.INVOKED)
                // For example, a reserve reply with invocationPermitted set fails beginGateValid
                // and is denied as CONTROL_PLANE_UNSAFE_RESPONSE.
                if (!identityPreserved || !detailsSafe || !beginGateValid) {
                    deny(action, request, "CONTROL_PLANE_UNSAFE_RESPONSE")
                } else {
                    parsed
                }
            }
        }
    }

    /**
     * Only the action and reason are logged, and the denial is built from the request itself.
     */
    private fun deny(action: String, request: OperationsCallRequest, reason: String): OperationsCallResponse {
        logger.warn("Customer model call admission {} denied: {}", action, reason)
        return OperationsCallResponse.denied(request, reason)
    }
}
