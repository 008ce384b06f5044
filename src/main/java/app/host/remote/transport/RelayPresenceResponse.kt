/*
 * Holds a presence flag and a lease expiry.
 */
package app.host.remote.transport

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class RelayPresenceResponse(
    val present: Boolean,
    @Serializable(with = InstantIso8601Serializer::class)
    val leaseExpiresAt: Instant,
)
