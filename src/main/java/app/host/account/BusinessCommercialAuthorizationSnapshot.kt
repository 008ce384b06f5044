package app.host.account

import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.EntitlementGateDecision

import kotlinx.serialization.Serializable

/** One decision and one gate per evaluation request, in request order. */
@Serializable
data class BusinessCommercialAuthorizationSnapshot(
    val accountId: String,
    val business: AccountTenant,
    val decisions: List<CommercialAuthorizationEvaluateResponse>,
    val gates: List<EntitlementGateDecision>,
)
