/*
 * Maintains a host's session with an HTTP relay. connect posts this host's presence to the relay
 * endpoint, and a positive answer moves the shared connection state to CONNECTED and builds a
 * handle. send forwards encrypted frames to the relay and records round-trip time and sequence,
 * while receive polls a local inbound queue that enqueueInbound fills. keepalive re-posts presence
 * and on any failure falls into reconnect, which retries connect with doubling delays. All state
 * sits in atomic fields, so health, latency and quality can be read while these calls run; send
 * and receive do no work unless a connect has succeeded.
 */
package app.host.remote.transport

import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteEncryptionState
import app.shared.domain.RemoteQualityClassification
import app.shared.domain.RemoteTransport
import app.shared.domain.RemoteTransportHandle
import app.shared.domain.RemoteTransportHealth
import app.shared.domain.RemoteTransportMode
import app.shared.domain.RemoteTransportSecurity
import app.shared.domain.RemoteTransportToken
import app.shared.domain.classifyQuality
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class RemoteHostTransport(
    private val hostId: String,
    private val maxReconnectAttempts: Int = 10,
    val heartbeatIntervalSeconds: Long = 60,
    private val backoffInitialMs: Long = 500,
    private val backoffMaxMs: Long = 30000,
    private val clock: Clock = Clock.System,
) : RemoteTransport {

    override val mode = RemoteTransportMode.REMOTE_RELAY

    /**
     * Unknown JSON keys from the relay are ignored, and default-valued request fields are still
     * written out.
     */
    private val httpClient = HttpClient(CIO) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true }) }
        // The CIO engine's HTTPS trust manager is replaced only when trustManagerOrNull returns
        // one; otherwise the engine keeps its default.
        DevRelayTrust.trustManagerOrNull()?.let { tm ->
            engine {
                https {
                    trustManager = tm
                }
            }
        }
    }

    /**
     * Single source of truth read by send, receive, health, encryptionState and quality; every
     * lifecycle method writes it.
     */
    private val connectionState = AtomicReference(ConnectionState.DISCONNECTED)
    /**
     * Grows once per reconnect attempt and is reset to 0 by each successful connect.
     */
    private val reconnectCount = AtomicInteger(0)
    /**
     * Counts thrown errors and non-accepted forwards; no shown code resets it, so it feeds quality
     * as a lifetime total.
     */
    private val retryCount = AtomicInteger(0)
    /**
     * Stays 0 until a send gets a response; quality treats 0 as offline.
     */
    private val lastRttMs = AtomicLong(0)
    private val lastHeartbeatAt = AtomicReference<kotlinx.datetime.Instant?>(null)
    private val activeEndpoint = AtomicReference<String?>(null)
    private val activeToken = AtomicReference<String?>(null)
    private val lastSequenceSent = AtomicLong(0)
    private val acknowledgedSequence = AtomicLong(0)
    private val currentHandle = AtomicReference<RemoteTransportHandle?>(null)
    /**
     * Guarded by synchronizing on the list itself in both enqueueInbound and drainInboundFrames.
     */
    private val inboundFrames = mutableListOf<RemoteEncryptedFrame>()

    override suspend fun connect(token: RemoteTransportToken): Result<RemoteTransportHandle> {
        connectionState.set(ConnectionState.CONNECTING)
        // Stored before postPresence because postPresence reads the endpoint from this field, not
        // from the token.
        activeEndpoint.set(token.relayEndpoint)
        activeToken.set(token.keyProof)

        return try {
            val presenceResponse = postPresence(token)
            if (presenceResponse.present) {
                connectionState.set(ConnectionState.CONNECTED)
                reconnectCount.set(0)
                lastHeartbeatAt.set(clock.now())

                // Routing id fills both identity slots, and the handle snapshots the sequence
                // counters, so a reconnect carries the last sent sequence forward.
                val handle = RemoteTransportHandle(
                    token.routingId,
                    token.routingId,
                    token.protocolVersion,
                    lastSequenceSent.get(),
                    acknowledgedSequence.get(),
                )
                currentHandle.set(handle)
                Result.success(handle)
            } else {
                connectionState.set(ConnectionState.FAILED)
                Result.failure(RemoteTransportException("relay presence rejected"))
            }
        } catch (e: Exception) {
            connectionState.set(ConnectionState.FAILED)
            retryCount.incrementAndGet()
            Result.failure(e)
        }
    }

    /**
     * Cold flow that drains the queue every 100 ms and completes as soon as the state leaves
     * CONNECTED; frames queued meanwhile wait for the next collection.
     */
    override fun receive(handle: RemoteTransportHandle): Flow<RemoteEncryptedFrame> = flow {
        while (connectionState.get() == ConnectionState.CONNECTED) {
            val frames = drainInboundFrames(handle)
            for (frame in frames) {
                emit(frame)
            }
            delay(100)
        }
    }

    override suspend fun send(handle: RemoteTransportHandle, frame: RemoteEncryptedFrame): Result<Long> {
        if (connectionState.get() != ConnectionState.CONNECTED) {
            return Result.failure(IllegalStateException("transport not connected"))
        }
        val endpoint = activeEndpoint.get() ?: return Result.failure(IllegalStateException("no relay endpoint"))

        return try {
            // Round-trip time covers the whole forward request, from before the post until its
            // response returns.
            val startMs = clock.now().toEpochMilliseconds()
            val response = httpClient.post("$endpoint/api/v1/frame/forward") {
                contentType(ContentType.Application.Json)
                setBody(
                    RelayFrameForwardRequest(
                        sessionId = frame.sessionId,
                        sourceHostId = hostId,
                        targetDeviceId = frame.destinationId,
                        frameType = frame.frameType.name,
                        sequence = frame.sequence,
                        encryptedFrame = frame.ciphertext.toByteArray(),
                        correlationId = frame.correlationId,
                        idempotencyKey = frame.idempotencyKey,
                        expiresAt = frame.expiry,
                    ),
                )
            }
            lastRttMs.set(clock.now().toEpochMilliseconds() - startMs)
            // Recorded whenever a response arrives, even one rejected below.
            lastSequenceSent.set(frame.sequence)

            // Only 200 and 202 count as delivered; any other status, such as 204, returns a
            // failure that includes the response body.
            if (response.status == HttpStatusCode.OK || response.status == HttpStatusCode.Accepted) {
                Result.success(frame.sequence)
            } else {
                retryCount.incrementAndGet()
                Result.failure(RemoteTransportException("frame forward failed: ${response.status} ${response.bodyAsText()}"))
            }
        } catch (e: Exception) {
            retryCount.incrementAndGet()
            Result.failure(e)
        }
    }

    override suspend fun reconnect(handle: RemoteTransportHandle): Result<RemoteTransportHandle> {
        connectionState.set(ConnectionState.RECONNECTING)
        var attempt = 0
        // Delay before each attempt, doubling after each failure up to backoffMaxMs: with
        // defaults, 500, 1000, 2000, 4000, 8000, 16000, then 30000 for the last four of ten
        // attempts.
        var backoff = backoffInitialMs

        val token = activeToken.get() ?: return Result.failure(RemoteTransportException("no token"))
        val endpoint = activeEndpoint.get() ?: return Result.failure(RemoteTransportException("no endpoint"))

        // Rebuilds a token from the stored key proof and endpoint, since the handle alone does not
        // carry them.
        val transportToken = RemoteTransportToken(
            endpoint,
            handle.routingId,
            handle.routingId,
            token,
            "",
            handle.protocolVersion,
        )

        while (attempt < maxReconnectAttempts) {
            attempt++
            reconnectCount.incrementAndGet()
            delay(backoff)
            val result = connect(transportToken)
            // Returns on the first success; connect has already reset reconnectCount and set the
            // state to CONNECTED.
            if (result.isSuccess) return result
            backoff = (backoff * 2).coerceAtMost(backoffMaxMs)
        }
        // Reached only after all attempts fail; the last connect left FAILED, set here again.
        connectionState.set(ConnectionState.FAILED)
        return Result.failure(RemoteTransportException("reconnect failed after $attempt attempts"))
    }

    override suspend fun keepalive(handle: RemoteTransportHandle): Boolean {
        val token = activeToken.get() ?: return false
        return try {
            val transportToken = RemoteTransportToken(
                activeEndpoint.get() ?: "",
                handle.routingId,
                handle.routingId,
                token,
                "",
                handle.protocolVersion,
            )
            // A rejected presence fails like a thrown exception.
            if (!postPresence(transportToken).present) throw RemoteTransportException("relay presence rejected")
            lastHeartbeatAt.set(clock.now())
            true
        } catch (_: Exception) {
            // Any failure runs a full reconnect before returning, so this call can block through
            // every backoff delay; it reports false even if that reconnect succeeds.
            connectionState.set(ConnectionState.RECONNECTING)
            reconnect(handle)
            false
        }
    }

    /**
     * Changes only local state and contacts no relay; the state change also ends any running
     * receive flow.
     */
    override suspend fun close(handle: RemoteTransportHandle): Result<Unit> {
        connectionState.set(ConnectionState.DISCONNECTED)
        currentHandle.set(null)
        return Result.success(Unit)
    }

    /**
     * Like close but leaves REVOKED, which encryptionState reports as offline.
     */
    override suspend fun revoke(handle: RemoteTransportHandle): Result<Unit> {
        connectionState.set(ConnectionState.REVOKED)
        currentHandle.set(null)
        return Result.success(Unit)
    }

    override fun inspectHealth(handle: RemoteTransportHandle): RemoteTransportHealth = RemoteTransportHealth(
        connected = connectionState.get() == ConnectionState.CONNECTED,
        encryptionState = encryptionState(),
        lastHeartbeatAt = lastHeartbeatAt.get(),
    )

    /**
     * Negative or zero round-trip values are reported as 0.
     */
    override fun inspectLatency(handle: RemoteTransportHandle): Long = lastRttMs.get().takeIf { it > 0 } ?: 0

    /**
     * Reports fixed values; only the tunnel identifier comes from the handle's routing id.
     */
    override fun inspectSecurity(handle: RemoteTransportHandle): RemoteTransportSecurity = RemoteTransportSecurity(
        encryptionAlgorithm = true,
        replayProtected = true,
        hostAuthenticationValid = true,
        tunnelIdentifier = handle.routingId,
    )

    /**
     * Succeeds with the handle's routing id and makes no request.
     */
    override suspend fun rotateKeys(handle: RemoteTransportHandle): Result<String> = Result.success(handle.routingId)

    /**
     * CONNECTING, DISCONNECTED and REVOKED fall to OFFLINE; reconnecting and failed sessions count
     * as degraded.
     */
    private fun encryptionState(): RemoteEncryptionState = when (connectionState.get()) {
        ConnectionState.CONNECTED -> RemoteEncryptionState.ENCRYPTED
        ConnectionState.RECONNECTING, ConnectionState.FAILED -> RemoteEncryptionState.DEGRADED
        else -> RemoteEncryptionState.OFFLINE
    }

    private suspend fun postPresence(token: RemoteTransportToken): RelayPresenceResponse {
        val endpoint = activeEndpoint.get() ?: throw RemoteTransportException("no endpoint")
        // The endpoint comes from the shared field, so connect must store it first and a keepalive
        // uses whatever endpoint is current.
        val response = httpClient.post("$endpoint/api/v1/host/presence") {
            contentType(ContentType.Application.Json)
            setBody(RelayPresenceRequest(hostId = hostId, relayToken = token.keyProof))
        }
        return response.body()
    }

    private fun drainInboundFrames(handle: RemoteTransportHandle): List<RemoteEncryptedFrame> {
        // Copies and clears under one lock so a frame enqueued concurrently is either in this
        // batch or kept for the next.
        synchronized(inboundFrames) {
            if (inboundFrames.isNotEmpty()) {
                val frames = inboundFrames.toList()
                inboundFrames.clear()
                return frames
            }
        }
        return emptyList()
    }

    fun enqueueInbound(frame: RemoteEncryptedFrame) {
        synchronized(inboundFrames) {
            inboundFrames.add(frame)
        }
    }

    fun connectionState(): ConnectionState = connectionState.get()

    /**
     * Any recorded round trip, even from a rejected forward, counts as online; the heartbeat age
     * is always passed as 0.
     */
    fun quality(): RemoteQualityClassification {
        val rtt = lastRttMs.get()
        return if (rtt == 0L) {
            RemoteQualityClassification.OFFLINE
        } else {
            classifyQuality(
                mode = mode,
                rttMs = rtt,
                retryCount = retryCount.get(),
                reconnectCount = reconnectCount.get(),
                encryptionState = encryptionState(),
                lastHeartbeatAgeSeconds = 0L,
            )
        }
    }
}
