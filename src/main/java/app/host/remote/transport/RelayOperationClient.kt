/*
 * Wraps the relay's host-facing HTTP endpoints in suspend calls that each POST a JSON body and
 * turn the reply into a Boolean, a frame list or null. One Ktor CIO client is built per instance
 * and shared by every call, so `close` should run only after the last request. Register and
 * presence calls announce the host, pending polls for frames addressed to it, and send and ack
 * deliver replies and confirm receipt. No call throws: any exception becomes `false` or `null`,
 * the same result as an unexpected status code.
 */
package app.host.remote.transport

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * REST client for control-plane relay operation endpoints consumed by Host service.
 */
class RelayOperationClient(
    private val relayBaseUrl: String,
) {
    /**
     * ignoreUnknownKeys lets relay replies carry extra fields without failing decoding, and
     * encodeDefaults makes defaulted fields, such as `maxFrames = 64` or `deviceId = null`, appear
     * in request bodies instead of being omitted.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val http = HttpClient(CIO) {
        install(ContentNegotiation) { json(json) }
        // When `trustManagerOrNull` returns a trust manager, HTTPS connections on this engine use
        // it; when it returns null, the engine keeps its default TLS trust.
        DevRelayTrust.trustManagerOrNull()?.let { tm ->
            engine {
                https {
                    trustManager = tm
                }
            }
        }
    }

    /**
     * Only an exact 200 counts as success; a 201, a redirect or a network error all yield false,
     * so callers cannot tell a rejected registration from an unreachable relay.
     */
    suspend fun registerHost(hostId: String, allowedDeviceIds: Set<String>): Boolean = try {
        val response = http.post("$relayBaseUrl/api/v1/host/register") {
            contentType(ContentType.Application.Json)
            setBody(HostRegisterBody(hostId = hostId, allowedDeviceIds = allowedDeviceIds))
        }
        response.status == HttpStatusCode.OK
    } catch (e: Exception) {
        false
    }

    /**
     * Sends only `hostId`; `deviceId` stays null and is still encoded because of encodeDefaults.
     */
    suspend fun heartbeat(hostId: String): Boolean = try {
        val response = http.post("$relayBaseUrl/api/v1/host/presence") {
            contentType(ContentType.Application.Json)
            setBody(HostPresenceBody(hostId = hostId))
        }
        response.status == HttpStatusCode.OK
    } catch (e: Exception) {
        false
    }

    /**
     * A null result means the request failed, while an empty list means the relay answered 200
     * with nothing pending, so callers should not treat the two alike.
     */
    suspend fun pendingFrames(hostId: String, maxFrames: Int = 64): List<PendingFrameBody>? = try {
        val response = http.post("$relayBaseUrl/api/v1/frame/pending") {
            contentType(ContentType.Application.Json)
            setBody(
                PendingRequestBody(
                    requesterId = hostId,
                    role = "HOST",
                    maxFrames = maxFrames,
                ),
            )
        }
        // The body is decoded only after a 200; a malformed or mismatched body throws inside the
        // try and also becomes null.
        if (response.status != HttpStatusCode.OK) null else response.body<PendingResponseBody>().frames
    } catch (e: Exception) {
        null
    }

    suspend fun sendToDevice(frame: SendFrameBody): Boolean = try {
        val response = http.post("$relayBaseUrl/api/v1/frame/send") {
            contentType(ContentType.Application.Json)
            setBody(frame)
        }
        // Unlike the other calls, 202 Accepted also counts as success here, so a queued frame is
        // reported as sent.
        response.status == HttpStatusCode.OK || response.status == HttpStatusCode.Accepted
    } catch (e: Exception) {
        false
    }

    /**
     * The frame is identified by `sessionId` plus `sequence`, for example session "s1" and
     * sequence 7, with the optional key passed through unchanged.
     */
    suspend fun ack(sessionId: String, sequence: Long, idempotencyKey: String?): Boolean = try {
        val response = http.post("$relayBaseUrl/api/v1/frame/ack") {
            contentType(ContentType.Application.Json)
            setBody(
                AckBody(
                    sessionId = sessionId,
                    sequence = sequence,
                    idempotencyKey = idempotencyKey,
                ),
            )
        }
        response.status == HttpStatusCode.OK
    } catch (e: Exception) {
        false
    }

    fun close() {
        http.close()
    }

    @Serializable
    data class HostRegisterBody(
        val hostId: String,
        val allowedDeviceIds: Set<String> = emptySet(),
    )

    @Serializable
    data class HostPresenceBody(
        val hostId: String,
        val deviceId: String? = null,
    )

    @Serializable
    data class PendingRequestBody(
        val requesterId: String,
        val role: String,
        val maxFrames: Int = 64,
    )

    /**
     * `encryptedFrame` goes through the default ByteArray serializer, and `expiresAt` is read from
     * an ISO-8601 string.
     */
    @Serializable
    data class PendingFrameBody(
        val sessionId: String,
        val sourceId: String,
        val destinationId: String,
        val frameType: String,
        val sequence: Long,
        val encryptedFrame: ByteArray,
        val correlationId: String? = null,
        val idempotencyKey: String? = null,
        @Serializable(with = InstantIso8601Serializer::class)
        val expiresAt: Instant,
    )

    @Serializable
    data class PendingResponseBody(
        val frames: List<PendingFrameBody>,
    )

    /**
     * Same fields as a pending frame plus source and destination roles, which the relay needs when
     * routing an outgoing frame.
     */
    @Serializable
    data class SendFrameBody(
        val sessionId: String,
        val sourceId: String,
        val sourceRole: String,
        val destinationId: String,
        val destinationRole: String,
        val frameType: String,
        val sequence: Long,
        val encryptedFrame: ByteArray,
        val correlationId: String? = null,
        val idempotencyKey: String? = null,
        @Serializable(with = InstantIso8601Serializer::class)
        val expiresAt: Instant,
    )

    @Serializable
    data class AckBody(
        val sessionId: String,
        val sequence: Long,
        val idempotencyKey: String?,
    )
}
