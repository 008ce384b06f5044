/*
 * Describes one encrypted frame to forward within a session, from a source host to an optional
 * target device, with its sequence and an expiry sent as ISO-8601 text.
 */
package app.host.remote.transport

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Because encryptedFrame is a ByteArray, the generated equals and hashCode compare that field by
 * array identity, not by its bytes.
 */
@Serializable
data class RelayFrameForwardRequest(
    val sessionId: String,
    val sourceHostId: String,
    val targetDeviceId: String?,
    val frameType: String,
    val sequence: Long,
    val encryptedFrame: ByteArray,
    val correlationId: String?,
    val idempotencyKey: String?,
    @Serializable(with = InstantIso8601Serializer::class)
    val expiresAt: Instant,
)
