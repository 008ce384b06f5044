// Stand-in for the relay that links the host with its remote devices: hosts, presence leases and frame queues in memory.
package app.stubs

import app.host.remote.transport.RelayFrameForwardRequest
import app.host.remote.transport.RelayOperationClient.AckBody
import app.host.remote.transport.RelayOperationClient.HostRegisterBody
import app.host.remote.transport.RelayOperationClient.PendingFrameBody
import app.host.remote.transport.RelayOperationClient.PendingRequestBody
import app.host.remote.transport.RelayOperationClient.PendingResponseBody
import app.host.remote.transport.RelayOperationClient.SendFrameBody
import app.host.remote.transport.RelayPresenceResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds

/**
 * Mimics the relay in memory: register stores each host's allowed device ids, presence grants a
 * lease to a registered host whose token is absent or matching, forward queues a frame for the
 * named device or else for each allowed device of the source host, and send queues one frame.
 * Pending drops expired frames and returns up to maxFrames but leaves them queued; ack removes
 * frames matching its session and sequence from every queue.
 */
class RelayStandIn(private val token: String = "dev-relay-token", private val leaseSeconds: Long = 90) : StandIn() {
    /** A host's presence carries the relay token; a plain heartbeat carries none. */
    @Serializable
    private data class PresenceBody(val hostId: String, val relayToken: String? = null, val deviceId: String? = null)

    private val hosts: MutableMap<String, Set<String>> = ConcurrentHashMap()
    private val leases = ConcurrentHashMap<String, kotlinx.datetime.Instant>()
    private val queues = ConcurrentHashMap<String, MutableList<PendingFrameBody>>()

    private fun queue(destinationId: String) = queues.getOrPut(destinationId) { mutableListOf() }

    private fun enqueue(frame: PendingFrameBody) = queue(frame.destinationId).let { synchronized(it) { it.add(frame) } }

    override fun Application.module() {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true }) }
        routing {
            post("/api/v1/host/register") {
                val body = call.receive<HostRegisterBody>()
                hosts[body.hostId] = body.allowedDeviceIds
                call.respond(HttpStatusCode.OK)
            }
            post("/api/v1/host/presence") {
                val body = call.receive<PresenceBody>()
                val present = body.hostId in hosts && (body.relayToken == null || body.relayToken == token)
                val expiresAt = Clock.System.now() + leaseSeconds.seconds
                if (present) leases[body.deviceId ?: body.hostId] = expiresAt
                call.respond(if (present) HttpStatusCode.OK else HttpStatusCode.Forbidden, RelayPresenceResponse(present, expiresAt))
            }
            post("/api/v1/frame/forward") {
                val f = call.receive<RelayFrameForwardRequest>()
                val targets = f.targetDeviceId?.let(::setOf) ?: hosts[f.sourceHostId]
                    ?: return@post call.respond(HttpStatusCode.NotFound)
                targets.forEach {
                    enqueue(PendingFrameBody(f.sessionId, f.sourceHostId, it, f.frameType, f.sequence, f.encryptedFrame, f.correlationId, f.idempotencyKey, f.expiresAt))
                }
                call.respond(HttpStatusCode.OK)
            }
            post("/api/v1/frame/send") {
                val f = call.receive<SendFrameBody>()
                if (f.destinationRole == "HOST" && f.destinationId !in hosts) return@post call.respond(HttpStatusCode.NotFound)
                enqueue(PendingFrameBody(f.sessionId, f.sourceId, f.destinationId, f.frameType, f.sequence, f.encryptedFrame, f.correlationId, f.idempotencyKey, f.expiresAt))
                call.respond(HttpStatusCode.Accepted)
            }
            post("/api/v1/frame/pending") {
                val body = call.receive<PendingRequestBody>()
                val now = Clock.System.now()
                val frames = queue(body.requesterId).let { q -> synchronized(q) { q.removeAll { it.expiresAt < now }; q.take(body.maxFrames) } }
                call.respond(PendingResponseBody(frames))
            }
            post("/api/v1/frame/ack") {
                val body = call.receive<AckBody>()
                val acked = queues.values.map { q -> synchronized(q) { q.removeAll { it.sessionId == body.sessionId && it.sequence == body.sequence } } }
                call.respond(if (true in acked) HttpStatusCode.OK else HttpStatusCode.NotFound)
            }
        }
    }
}
