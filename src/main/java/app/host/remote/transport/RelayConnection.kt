/*
 * Keeps one relay link running in a coroutine started by start. That coroutine registers the host,
 * connects or falls back to reconnect, and publishes the handle. It then runs a heartbeat child
 * and a loop that polls, enqueues and acknowledges pending frames. stop cancels that coroutine and
 * closes the transport and client. status reads the published handle from any thread.
 */
package app.host.remote.transport

import app.host.Settings
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import app.shared.domain.RemoteQualityClassification
import app.shared.domain.RemoteTransportHandle
import app.shared.domain.RemoteTransportHealth
import app.shared.domain.RemoteTransportSecurity
import app.shared.domain.RemoteTransportToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable

/**
 * The host's link to the relay: registers the host, connects the transport, keeps presence and
 * moves the relay's pending frames for the host into the transport's inbound queue.
 */
class RelayConnection(
    relayUrl: String,
    private val hostId: String,
    token: String,
    private val pollIntervalMs: Long = 1000,
    val transport: RemoteHostTransport = RemoteHostTransport(hostId),
    private val client: RelayOperationClient = RelayOperationClient(relayUrl),
) {
    /**
     * The token is built once, at construction, and each connect attempt uses it.
     */
    private val token = RemoteTransportToken(relayUrl, hostId, null, token, "", PROTOCOL_VERSION)
    private var job: Job? = null

    @Volatile
    var handle: RemoteTransportHandle? = null
        private set

    fun start(scope: CoroutineScope) {
        job = scope.launch {
            client.registerHost(hostId, emptySet())
            // If connect fails, a reconnect is tried with a handle built from hostId alone. If
            // both fail, the coroutine ends, handle stays null and no frames are polled.
            val connected = transport.connect(token).getOrNull()
                ?: transport.reconnect(RemoteTransportHandle(hostId, hostId, PROTOCOL_VERSION, 0, 0)).getOrNull()
                ?: return@launch
            handle = connected
            // The heartbeat child waits one interval before its first keepalive. With a 15-second
            // interval, it waits 15000 ms. It stops once the state leaves CONNECTED and is
            // cancelled together with job.
            launch {
                while (isActive && transport.connectionState() == ConnectionState.CONNECTED) {
                    delay(transport.heartbeatIntervalSeconds * 1000)
                    transport.keepalive(connected)
                }
            }
            while (isActive) {
                // A null from pendingFrames skips that round. A frame whose frameType names no
                // RemoteFrameType is not enqueued.
                client.pendingFrames(hostId)?.forEach { frame ->
                    RemoteFrameType.entries.firstOrNull { it.name == frame.frameType }?.let { type ->
                        transport.enqueueInbound(
                            RemoteEncryptedFrame(
                                frame.sessionId, frame.destinationId, type, frame.sequence,
                                frame.encryptedFrame.decodeToString(), frame.correlationId, frame.idempotencyKey, frame.expiresAt,
                            ),
                        )
                    }
                    // Every frame is acknowledged, including one with an unknown type.
                    client.ack(frame.sessionId, frame.sequence, frame.idempotencyKey)
                }
                // The loop waits the full interval after each round, however many frames it moved.
                delay(pollIntervalMs)
            }
        }
    }

    fun stop() {
        // cancel does not wait for the coroutine to finish.
        job?.cancel()
        // close runs only if a handle was ever published. handle keeps its value afterwards, so
        // status still inspects it.
        handle?.let { runBlocking { transport.close(it) } }
        client.close()
    }

    fun status(): RelayStatus {
        // Reading handle once means health, latency and security all come from the same handle,
        // even if start publishes one meanwhile.
        val current = handle
        return RelayStatus(
            state = transport.connectionState(),
            health = current?.let(transport::inspectHealth),
            latencyMs = current?.let(transport::inspectLatency) ?: 0,
            security = current?.let(transport::inspectSecurity),
            quality = transport.quality(),
        )
    }

    companion object {
        const val PROTOCOL_VERSION = 1

        /** The relay named by the settings (relay.url, relay.token, relay.host.id), or null when relay.url is empty. */
        fun fromSettings(settings: Settings): RelayConnection? = settings["relay.url"]?.let {
            // Only relay.url decides whether a connection is made. The poll interval, transport
            // and client take their defaults.
            RelayConnection(it, settings.string("relay.host.id"), settings.string("relay.token"))
        }
    }
}

@Serializable
data class RelayStatus(
    val state: ConnectionState,
    val health: RemoteTransportHealth?,
    val latencyMs: Long,
    val security: RemoteTransportSecurity?,
    val quality: RemoteQualityClassification,
)
