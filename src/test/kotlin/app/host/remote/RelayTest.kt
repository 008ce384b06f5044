/*
 * Tests the relay transport against a relay server started on a local port for each test: the
 * operation client's register, heartbeat, send, poll and ack calls, RemoteHostTransport's connect,
 * send, keepalive, receive and health reports, the polling RelayConnection, quality classification
 * and the dev trust default. A host has to register with the relay before connect succeeds, which
 * is why the connected helper registers first. Some transports take the stepping clock, so
 * timestamps and latency come out as exact multiples of 20 ms. Tests that stop the relay check how
 * keepalive, reconnect limits and state reporting react to losing the server.
 */
package app.host.remote

import app.host.remote.transport.ConnectionState
import app.host.remote.transport.DevRelayTrust
import app.host.remote.transport.RelayConnection
import app.host.remote.transport.RelayOperationClient
import app.host.remote.transport.RelayOperationClient.SendFrameBody
import app.host.remote.transport.RemoteHostTransport
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteEncryptionState
import app.shared.domain.RemoteFrameType
import app.shared.domain.RemoteQualityClassification
import app.shared.domain.RemoteTransportMode
import app.shared.domain.RemoteTransportToken
import app.shared.domain.classifyQuality
import app.stubs.RelayStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds

class RelayTest {
    /**
     * The relay accepts TOKEN as the proof, and start returns the port it bound.
     */
    private val relay = RelayStandIn(TOKEN)
    private val port = relay.start()
    private val url = "http://127.0.0.1:$port"
    private val client = RelayOperationClient(url)
    /**
     * Frames expire an hour from now, so none expires while a test runs.
     */
    private val later = Clock.System.now() + 1.hours

    @AfterEach
    fun stop() {
        client.close()
        relay.stop()
    }

    /**
     * The proof defaults to the relay's token; passing another value makes connect fail.
     */
    private fun token(proof: String = TOKEN) = RemoteTransportToken(url, HOST, null, proof, "", 1)

    /**
     * A host frame whose destination and sequence vary, with the ciphertext "cipher".
     */
    private fun frame(destination: String?, sequence: Long) =
        RemoteEncryptedFrame("s1", destination, RemoteFrameType.EVENT, sequence, "cipher", expiry = later)

    /**
     * A frame sent from device dev-1 to HOST, so the relay queues it for the host.
     */
    private fun fromDevice(sequence: Long) =
        SendFrameBody("s1", "dev-1", "DEVICE", HOST, "HOST", "REQUEST", sequence, "hello".encodeToByteArray(), expiresAt = later)

    /**
     * Registers the host with dev-1 allowed, then connects; getOrThrow fails the test if the
     * connection is refused.
     */
    private suspend fun connected(transport: RemoteHostTransport) =
        client.registerHost(HOST, setOf("dev-1")).let { transport.connect(token()).getOrThrow() }

    @Test
    fun `operation client registers, heartbeats, sends, polls and acks`() = runBlocking {
        assertTrue(client.registerHost(HOST, setOf("dev-1")))
        assertTrue(client.heartbeat(HOST))
        assertTrue(client.sendToDevice(fromDevice(1)))
        // The device's frame waits for the host until ack removes it, after which polling returns
        // an empty list.
        assertEquals(listOf(1L), client.pendingFrames(HOST)!!.map { it.sequence })
        assertTrue(client.ack("s1", 1, null))
        assertEquals(emptyList<Any>(), client.pendingFrames(HOST))
    }

    @Test
    fun `a connected transport forwards a frame that is then pending for the device`() = runBlocking {
        val transport = RemoteHostTransport(HOST)
        // Connecting before the host has registered fails.
        assertTrue(transport.connect(token()).isFailure, "an unregistered host is not present")
        client.registerHost(HOST, emptySet())
        assertTrue(transport.connect(token("wrong")).isFailure)
        // A wrong proof fails the connection and leaves the state FAILED.
        assertEquals(ConnectionState.FAILED, transport.connectionState())
        val handle = transport.connect(token()).getOrThrow()
        // Send returns the frame's own sequence, 7.
        assertEquals(7L, transport.send(handle, frame("dev-1", 7)).getOrThrow())
        val pending = client.pendingFrames("dev-1")!!.single()
        // The relay queues the frame for dev-1 with the host as source, and its bytes decode back
        // to the ciphertext string.
        assertEquals(listOf(HOST, "dev-1", "EVENT", "cipher"), listOf(pending.sourceId, pending.destinationId, pending.frameType, pending.encryptedFrame.decodeToString()))
    }

    @Test
    fun `the relay connection delivers a frame for the host through receive and acks it`() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        // Polls every 20 ms; the handle is set in the background after start, hence the wait
        // below.
        val connection = RelayConnection(url, HOST, TOKEN, pollIntervalMs = 20)
        connection.start(scope)
        withTimeout(5000) { while (connection.handle == null) delay(20) }
        assertTrue(client.sendToDevice(fromDevice(3)))
        val received = withTimeout(5000) { connection.transport.receive(connection.handle!!).first() }
        // The payload "hello" arrives as the ciphertext, with the frame type taken from "REQUEST".
        assertEquals(listOf(3L, "hello", RemoteFrameType.REQUEST), listOf(received.sequence, received.ciphertext, received.frameType))
        // The frame is acked right after it is queued, so the relay empties its queue shortly after.
        withTimeout(5000) { while (client.pendingFrames(HOST)!!.isNotEmpty()) delay(20) }
        val status = connection.status()
        assertEquals(ConnectionState.CONNECTED, status.state)
        // The serialized status carries connected as true.
        assertTrue(Json.encodeToString(status).contains("\"connected\":true"))
        connection.stop()
        scope.cancel()
    }

    @Test
    fun `keepalive renews presence, and fails once the relay no longer knows the host`() = runBlocking {
        // One reconnect attempt with a 10 ms backoff keeps the failure path short, and the
        // stepping clock makes each heartbeat time later than the last.
        val transport = RemoteHostTransport(HOST, maxReconnectAttempts = 1, backoffInitialMs = 10, clock = steppingClock())
        val handle = connected(transport)
        val first = transport.inspectHealth(handle).lastHeartbeatAt!!
        assertTrue(transport.keepalive(handle))
        assertTrue(transport.inspectHealth(handle).lastHeartbeatAt!! > first)
        relay.stop()
        // A new relay on the same port does not know the host, so keepalive fails and the state
        // becomes FAILED.
        val restarted = RelayStandIn(TOKEN).also { it.start(port) }
        try {
            assertFalse(transport.keepalive(handle))
            assertEquals(ConnectionState.FAILED, transport.connectionState())
        } finally {
            restarted.stop()
        }
    }

    @Test
    fun `keepalive with the relay gone reconnects and ends FAILED after its attempts`() = runBlocking {
        // With the relay gone, keepalive tries at most two reconnects, with backoff between 10 and
        // 20 ms, before giving up.
        val transport = RemoteHostTransport(HOST, maxReconnectAttempts = 2, backoffInitialMs = 10, backoffMaxMs = 20)
        val handle = connected(transport)
        relay.stop()
        assertFalse(transport.keepalive(handle))
        assertEquals(ConnectionState.FAILED, transport.connectionState())
        // After giving up, the transport reports DEGRADED encryption and refuses to send.
        assertEquals(RemoteEncryptionState.DEGRADED, transport.inspectHealth(handle).encryptionState)
        assertTrue(transport.send(handle, frame("dev-1", 1)).isFailure)
    }

    @Test
    fun `close and revoke end receive`() = runBlocking {
        val transport = RemoteHostTransport(HOST)
        // One transport is reused for both endings, reconnecting at the start of each pass.
        for (end in listOf(ConnectionState.DISCONNECTED, ConnectionState.REVOKED)) {
            val handle = connected(transport)
            val frames = async { transport.receive(handle).toList() }
            // The frame is pushed straight into the inbound queue, bypassing the relay.
            transport.enqueueInbound(frame(HOST, 1))
            // The pause gives the collector time to take the frame before the connection ends.
            delay(250)
            if (end == ConnectionState.REVOKED) transport.revoke(handle) else transport.close(handle)
            // Receive completes after close or revoke, and the frame queued before the end is
            // still delivered.
            assertEquals(listOf(1L), withTimeout(2000) { frames.await() }.map { it.sequence })
            assertEquals(end, transport.connectionState())
        }
    }

    @Test
    fun `health, latency and quality follow the connection`() = runBlocking {
        val transport = RemoteHostTransport(HOST, clock = steppingClock())
        val handle = connected(transport)
        // Quality is OFFLINE until a send has been timed.
        assertEquals(RemoteQualityClassification.OFFLINE, transport.quality(), "no frame timed yet")
        transport.send(handle, frame("dev-1", 1)).getOrThrow()
        // With the stepping clock, the timed send spans exactly one step, 20 ms.
        assertEquals(20L, transport.inspectLatency(handle))
        assertEquals(RemoteQualityClassification.GOOD, transport.quality())
        assertEquals(RemoteEncryptionState.ENCRYPTED, transport.inspectHealth(handle).encryptionState)
        assertEquals(HOST, transport.inspectSecurity(handle).tunnelIdentifier)
        // Classifies relay-mode quality from the round trip in ms, retries, reconnects and
        // encryption state, with 0 for the last argument.
        fun quality(rtt: Long, retries: Int = 0, reconnects: Int = 0, state: RemoteEncryptionState = RemoteEncryptionState.ENCRYPTED) =
            classifyQuality(RemoteTransportMode.REMOTE_RELAY, rtt, retries, reconnects, state, 0)
        // At 20 ms one retry gives FAIR, and 300 ms alone also gives FAIR.
        assertEquals(RemoteQualityClassification.FAIR, quality(20, retries = 1))
        assertEquals(RemoteQualityClassification.FAIR, quality(300))
        // A single reconnect or DEGRADED encryption gives POOR, and OFFLINE encryption gives
        // OFFLINE even at 20 ms.
        assertEquals(RemoteQualityClassification.POOR, quality(20, reconnects = 1))
        assertEquals(RemoteQualityClassification.POOR, quality(20, state = RemoteEncryptionState.DEGRADED))
        assertEquals(RemoteQualityClassification.OFFLINE, quality(20, state = RemoteEncryptionState.OFFLINE))
    }

    @Test
    fun `the dev trust anchor is off by default`() {
        // Unless enabled, the dev trust anchor supplies no trust manager.
        assertFalse(DevRelayTrust.isEnabled)
        assertNull(DevRelayTrust.trustManagerOrNull())
    }

    /** Each reading is 20 ms after the one before. */
    private fun steppingClock() = object : Clock {
        private var at = Instant.fromEpochMilliseconds(0)
        // Returns the current reading and then moves ahead 20 ms, so readings run 0, 20, 40 ms.
        override fun now(): Instant = at.also { at += 20.milliseconds }
    }

    private companion object {
        const val HOST = "host-1"
        const val TOKEN = "relay-test-token"
    }
}
