package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

enum class RemoteEncryptionState { ENCRYPTED, DEGRADED, OFFLINE }

enum class RemoteQualityClassification { GOOD, FAIR, POOR, OFFLINE }

@Serializable
data class RemoteTransportHealth(
    val connected: Boolean,
    val encryptionState: RemoteEncryptionState,
    val lastHeartbeatAt: Instant?,
)

@Serializable
data class RemoteTransportSecurity(
    val encryptionAlgorithm: Boolean,
    val replayProtected: Boolean,
    val hostAuthenticationValid: Boolean,
    val tunnelIdentifier: String,
)

/**
 * Offline without encryption; poor when degraded, after reconnects, on a stale heartbeat (over two
 * minutes) or above 500 ms; fair after retries or above 150 ms; good otherwise.
 */
fun classifyQuality(
    mode: RemoteTransportMode,
    rttMs: Long,
    retryCount: Int,
    reconnectCount: Int,
    encryptionState: RemoteEncryptionState,
    lastHeartbeatAgeSeconds: Long,
): RemoteQualityClassification = when {
    encryptionState == RemoteEncryptionState.OFFLINE -> RemoteQualityClassification.OFFLINE
    encryptionState == RemoteEncryptionState.DEGRADED || reconnectCount > 0 ||
        lastHeartbeatAgeSeconds > 120 || rttMs > 500 -> RemoteQualityClassification.POOR
    retryCount > 0 || rttMs > 150 -> RemoteQualityClassification.FAIR
    else -> RemoteQualityClassification.GOOD
}
