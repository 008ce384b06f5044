package app.host.conversation

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AccountTenant
import app.host.account.BusinessCommercialAuthorizationSnapshot
import app.shared.contracts.http.CommercialAuthorizationEntitlementRequirement
import app.shared.contracts.http.CommercialAuthorizationEvaluateRequest
import app.shared.contracts.http.CommercialAuthorizationProviderRequirement
import app.shared.contracts.http.EntitlementGateUsageResponse
import app.shared.contracts.http.RuntimeUsageEvent

internal class CustomerExecutiveChatAuthority(
    private val account: AccountAuthCoordinator,
) : ExecutiveChatAuthority {

    override suspend fun businesses(): AccountAuthControlPlaneResult<List<AccountTenant>> = account.workspaces()

    /**
     * Each executive gets its own request, so its EXECUTIVE_PACKAGE entitlement is checked on its
     * own. The request key, also its idempotency key, joins the prefix and the executive id, for
     * example prefix "c42" and executive "cfo" give "c42:cfo". An empty executive list sends an
     * empty request list.
     */
    override suspend fun authorise(
        tenantId: String,
        executiveIds: List<String>,
        correlationPrefix: String,
        provider: CommercialAuthorizationProviderRequirement?,
    ): AccountAuthControlPlaneResult<BusinessCommercialAuthorizationSnapshot> {
        // One evaluation request per executive, all under the same tenant.
        val requests = executiveIds.map { executiveId ->
            CommercialAuthorizationEvaluateRequest(
                tenantId = tenantId,
                "",
                operation = "executive-chat-advice:$executiveId",
                requestKey = "$correlationPrefix:$executiveId",
                idempotencyKey = "$correlationPrefix:$executiveId",
                requiredScope = "TENANT_READ",
                advancedIntelligence = true,
                entitlement = CommercialAuthorizationEntitlementRequirement(
                    serviceKey = executiveId,
                    feature = "EXECUTIVE_PACKAGE",
                ),
                provider = provider,
            )
        }
        return account.businessCommercialAuthorizations(tenantId, requests)
    }

    /**
     * Usage events pass straight to the coordinator, and no authorisation runs here.
     */
    override suspend fun recordUsage(
        event: RuntimeUsageEvent,
    ): AccountAuthControlPlaneResult<EntitlementGateUsageResponse> =
        account.recordExecutiveChatUsage(event)
}
