/*
 * Stores one Executive's join per chat, and the authorization decisions made for its runs, as JSON
 * payloads in database rows. Callers can look up a join by conversation, or replay a join key to
 * get back the stored join. A replay only succeeds when the request fingerprint matches the one
 * saved at insert. Inserting a join also adds the Executive as a conversation member, and this
 * must happen inside a transaction the caller has already opened.
 */
package app.host.persistence

import app.shared.contracts.http.ExecutiveChatAuthorizationDto
import app.shared.contracts.http.ExecutiveChatJoinDto
import kotlinx.serialization.json.Json

/** Durable join and decision state for one chat Executive. */
class ExecutiveChatJoinRepository(private val db: Database) {
    /**
     * With encodeDefaults on, stored payloads also keep fields left at their default values.
     */
    private val json = Json { encodeDefaults = true }

    fun get(conversationId: String): ExecutiveChatJoinDto? = db.withConnection { c ->
        c.prepareStatement("SELECT payload FROM executive_chat_join WHERE conversation_id = ?").use { s ->
            s.setString(1, conversationId)
            s.executeQuery().use { r -> if (r.next()) json.decodeFromString(ExecutiveChatJoinDto.serializer(), r.getString(1)) else null }
        }
    }

    fun replay(key: String, fingerprint: String): ExecutiveChatJoinDto? = db.withConnection { c ->
        c.prepareStatement("SELECT request_fingerprint,payload FROM executive_chat_join WHERE join_key = ?").use { s ->
            s.setString(1, key)
            s.executeQuery().use { r ->
                if (!r.next()) return@use null
                // A known key with another fingerprint is a conflict, not a miss, so a retried
                // request cannot change the choices already stored.
                if (r.getString(1) != fingerprint) throw ExecutiveChatJoinConflict("join key was reused with different choices")
                json.decodeFromString(ExecutiveChatJoinDto.serializer(), r.getString(2))
            }
        }
    }

    fun insert(join: ExecutiveChatJoinDto, key: String, fingerprint: String): Int =
        db.withConnection { c ->
            check(!c.autoCommit) { "Executive admission and membership require a shared transaction" }
            if (get(join.conversationId) != null) throw ExecutiveChatJoinConflict("an Executive has already joined this chat")
            c.prepareStatement("INSERT INTO executive_chat_join(conversation_id,id,join_key,request_fingerprint,payload) VALUES(?,?,?,?,?)").use { s ->
                s.setString(1, join.conversationId); s.setString(2, join.id); s.setString(3, key)
                s.setString(4, fingerprint)
                s.setString(5, json.encodeToString(ExecutiveChatJoinDto.serializer(), join)); s.executeUpdate()
            }
            // The member id is derived from the join id, so join "j1" becomes member
            // "executive-j1". The Int returned is this insert's update count.
            c.prepareStatement("INSERT INTO conversation_member(id,conversation_id,kind,ref_id,joined_at) VALUES(?,?,'EXECUTIVE',?,?)").use { s ->
                s.setString(1, "executive-${join.id}")
                s.setString(2, join.conversationId)
                s.setString(3, join.executiveId)
                s.setString(4, join.joinedAt.toString())
                s.executeUpdate()
            }
        }

    /**
     * Returns the update count of inserting one authorization row for the run and join.
     */
    fun recordDecision(runId: String, joinId: String, decision: ExecutiveChatAuthorizationDto): Int =
        db.withConnection { c -> c.prepareStatement("INSERT INTO executive_chat_authorization(run_id,join_id,payload) VALUES(?,?,?)").use { s ->
            s.setString(1, runId); s.setString(2, joinId)
            s.setString(3, json.encodeToString(ExecutiveChatAuthorizationDto.serializer(), decision)); s.executeUpdate()
        } }
}
