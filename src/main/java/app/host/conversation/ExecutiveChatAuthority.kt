/*
 * Declares the suspending contract the conversation code uses for account checks: list businesses,
 * authorise executive ids within one tenant, and report usage events. Each call's answer comes
 * wrapped in AccountAuthControlPlaneResult.
 */
package app.host.conversation

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountTenant
import app.host.account.BusinessCommercialAuthorizationSnapshot
import app.shared.contracts.http.CommercialAuthorizationProviderRequirement
import app.shared.contracts.http.EntitlementGateUsageResponse
import app.shared.contracts.http.RuntimeUsageEvent

/**
 * Lists the caller's businesses, authorises executives within a tenant and
 * records runtime usage.
 */
interface ExecutiveChatAuthority {
    suspend fun businesses(): AccountAuthControlPlaneResult<List<AccountTenant>>

    /**
     * provider defaults to null, so callers with no provider requirement may omit it.
     */
    suspend fun authorise(
        tenantId: String,
        executiveIds: List<String>,
        correlationPrefix: String,
        provider: CommercialAuthorizationProviderRequirement? = null,
    ): AccountAuthControlPlaneResult<BusinessCommercialAuthorizationSnapshot>

    suspend fun recordUsage(
        event: RuntimeUsageEvent,
    ): AccountAuthControlPlaneResult<EntitlementGateUsageResponse>
}
