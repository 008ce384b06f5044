/*
 * Fans each envelope out in a fixed order: the observer, then each listener, then each websocket
 * sink, encoding it to JSON once for all sessions. Register and unregister are synchronized, but
 * broadcast and disconnectAll walk the concurrent map without that lock. They remove entries with
 * remove(id, session) so that only the sink they saw is dropped. Sequence numbers come from a
 * separate counter that broadcast never reads.
 */
package app.host.conversation

import app.shared.contracts.events.EventEnvelope
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json

/**
 * Publishes [EventEnvelope]s to the observer, registered listeners and
 * connected websocket sessions.
 *
 * Connected clients get JSON text frames; a session that loses access or
 * rejects a frame is dropped rather than stalling the broadcaster.
 */
class RealtimeBroadcaster {
    /**
     * Registering an id again replaces the earlier sink without disconnecting it.
     */
    private val sessions = ConcurrentHashMap<String, SessionSink>()
    private val json = Json {
        encodeDefaults = true
        // Polymorphic payloads get a "kind" tag, and default-valued fields are still written.
        classDiscriminator = "kind"
    }
    private val sequence = AtomicLong(0)
    @Volatile
    var observer: ((EventEnvelope) -> Unit)? = null
    private val listeners = CopyOnWriteArrayList<(EventEnvelope) -> Unit>()

    fun addListener(listener: (EventEnvelope) -> Unit): AutoCloseable {
        listeners.add(listener)
        return AutoCloseable { listeners.remove(listener) }
    }

    /** Allocates the next event sequence number. */
    fun nextSequence(): Long = sequence.incrementAndGet()

    /** Registers a websocket session; [accessAllowed] is checked before every frame. */
    @Synchronized
    fun register(id: String, session: WebSocketSession, accessAllowed: () -> Boolean = { true }) =
        register(
            id = id,
            trySend = { frame -> session.outgoing.trySend(frame).isSuccess },
            disconnect = { session.cancel(CancellationException("Realtime connection closed")) },
            accessAllowed = accessAllowed,
        )

    @Synchronized
    internal fun register(
        id: String,
        trySend: (Frame) -> Boolean,
        disconnect: () -> Unit,
        accessAllowed: () -> Boolean = { true },
    ) {
        sessions[id] = SessionSink(trySend, disconnect, accessAllowed)
    }

    @Synchronized
    fun unregister(id: String) {
        sessions.remove(id)
    }

    fun connectedCount(): Int = sessions.size

    /** Forces every current websocket to close. */
    fun disconnectAll() {
        sessions.entries.forEach { (id, session) ->
            if (sessions.remove(id, session)) session.disconnect()
        }
    }

    fun broadcast(envelope: EventEnvelope) {
        // Only listener failures are caught, so an observer exception ends the broadcast before
        // any session is sent the frame.
        observer?.invoke(envelope)
        listeners.forEach { listener -> runCatching { listener(envelope) } }
        val payload = json.encodeToString(EventEnvelope.serializer(), envelope)
        sessions.entries.forEach { (id, session) ->
            val accepted = runCatching {
                // Access is checked first, so a denied session is never sent the frame; an
                // exception from either check counts as a rejection.
                session.accessAllowed() && session.trySend(Frame.Text(payload))
            }.getOrDefault(false)
            // The conditional remove keeps a sink that re-registered under this id meanwhile and
            // makes disconnect run once per dropped sink.
            if (!accepted && sessions.remove(id, session)) {
                runCatching { session.disconnect() }
            }
        }
    }

    private data class SessionSink(
        val trySend: (Frame) -> Boolean,
        val disconnect: () -> Unit,
        val accessAllowed: () -> Boolean,
    )
}
