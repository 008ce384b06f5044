package app.host.account

import kotlinx.serialization.Serializable

/** A tenant the signed-in account belongs to; role is null without an active membership. */
@Serializable
data class AccountTenant(
    val tenantId: String,
    val name: String,
    val tenantType: String,
    val status: String,
    val role: String?,
)
