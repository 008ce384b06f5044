/*
 * Serializable request body pairing a host identifier with a relay token.
 */
package app.host.remote.transport

import kotlinx.serialization.Serializable

@Serializable
data class RelayPresenceRequest(
    val hostId: String,
    val relayToken: String,
)
