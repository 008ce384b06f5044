/*
 * Whether the control plane reports an account as signed in or not.
 */
package app.host.account

import kotlinx.serialization.Serializable

sealed class AccountAuthStatus {
    @Serializable
    data class SignedIn(val accountId: String) : AccountAuthStatus()
    data object SignedOut : AccountAuthStatus()
}
