package app.shared.domain

import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant

/**
 * A transport that carries encrypted frames between the host and its remote devices.
 */
interface RemoteTransport {
    val mode: RemoteTransportMode
    suspend fun connect(token: RemoteTransportToken): Result<RemoteTransportHandle>
    fun receive(handle: RemoteTransportHandle): Flow<RemoteEncryptedFrame>
    suspend fun send(handle: RemoteTransportHandle, frame: RemoteEncryptedFrame): Result<Long>
    suspend fun reconnect(handle: RemoteTransportHandle): Result<RemoteTransportHandle>
    suspend fun keepalive(handle: RemoteTransportHandle): Boolean
    suspend fun close(handle: RemoteTransportHandle): Result<Unit>
    suspend fun revoke(handle: RemoteTransportHandle): Result<Unit>
    fun inspectHealth(handle: RemoteTransportHandle): RemoteTransportHealth
    fun inspectLatency(handle: RemoteTransportHandle): Long
    fun inspectSecurity(handle: RemoteTransportHandle): RemoteTransportSecurity
    suspend fun rotateKeys(handle: RemoteTransportHandle): Result<String>
}

enum class RemoteTransportMode { REMOTE_RELAY }

enum class RemoteFrameType { REQUEST, RESPONSE, EVENT, CONTROL }

/**
 * The credentials a transport connects with; keyProof is the relay token.
 */
data class RemoteTransportToken(
    val relayEndpoint: String,
    val routingId: String,
    val sessionId: String?,
    val keyProof: String,
    val deviceId: String,
    val protocolVersion: Int,
)

data class RemoteTransportHandle(
    val sessionId: String,
    val routingId: String,
    val protocolVersion: Int,
    val lastSequenceSent: Long,
    val acknowledgedSequence: Long,
)

/**
 * ciphertext is the frame's encrypted payload as text (Base64); its bytes travel on the wire.
 */
data class RemoteEncryptedFrame(
    val sessionId: String,
    val destinationId: String?,
    val frameType: RemoteFrameType,
    val sequence: Long,
    val ciphertext: String,
    val correlationId: String? = null,
    val idempotencyKey: String? = null,
    val expiry: Instant,
)
