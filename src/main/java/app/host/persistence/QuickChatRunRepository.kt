/*
 * Stores Quick Chat runs in quick_chat_run. Each row holds the whole run as JSON in run_json, plus
 * a few columns the queries filter on: id, conversation, start key and status. Insert and update
 * write the columns and the JSON together, and every lookup decodes run_json, so the two must stay
 * in step. Three queries treat STARTING, STREAMING and STOPPING as active.
 */
package app.host.persistence

import app.host.executive.ExecutiveRecommendationRuntime
import app.shared.contracts.http.QuickChatRunDto
import app.shared.domain.Id
import java.sql.ResultSet
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class QuickChatRunRepository(private val database: Database) {

    /**
     * With encodeDefaults, fields that still hold their default values are written into run_json
     * too.
     */
    private val json: Json = Json { encodeDefaults = true }

    /**
     * Runs block inside database.transaction and returns its result, so callers can group several
     * of these calls.
     */
    fun <T> transaction(block: () -> T): T = database.transaction { block() }

    /**
     * Returns the row count from executeUpdate. The key goes into start_key, which byKey searches.
     */
    fun insert(run: QuickChatRunDto, key: String): Int {
        return database.withConnection { connection ->
            connection.prepareStatement("INSERT INTO quick_chat_run(id,conversation_id,start_key,trigger_message_id,response_message_id,status,run_json) VALUES(?,?,?,?,?,?,?)").use { statement ->
                statement.setString(1, run.id)
                statement.setString(2, run.conversationId)
                statement.setString(3, key)
                statement.setString(4, run.triggerMessageId)
                statement.setString(5, run.responseMessageId)
                statement.setString(6, run.status.name)
                statement.setString(7, json.encodeToString(run))
                statement.executeUpdate()
            }
        }
    }

    fun byId(id: String): QuickChatRunDto? = find("id = ?", id)

    fun byKey(key: String): QuickChatRunDto? = find("start_key = ?", key)
    /**
     * Returns true only when a tombstone row exists for this start key with runtime kind MODEL,
     * because next() is true only if a row matched.
     */
    fun wasKeyDeleted(key: String): Boolean = database.withConnection { connection ->
        connection.prepareStatement("SELECT 1 FROM conversation_run_key_tombstone WHERE runtime_kind = 'MODEL' AND start_key = ?").use { statement ->
            statement.setString(1, key)
            statement.executeQuery().use(ResultSet::next)
        }
    }
    /**
     * Returns the newest run of the conversation that is in STARTING, STREAMING or STOPPING, or
     * null.
     */
    fun active(conversationId: String): QuickChatRunDto? =
        find("conversation_id = ? AND status IN ('STARTING','STREAMING','STOPPING')", conversationId)

    // The predicate is always a fixed clause from this class; only the value is bound.
    private fun find(predicate: String, value: String): QuickChatRunDto? = database.withConnection { connection ->
        connection.prepareStatement("SELECT run_json FROM quick_chat_run WHERE $predicate ORDER BY rowid DESC LIMIT 1").use { statement ->
            statement.setString(1, value)
            // Returns null when no row matches. When several rows match, the one with the highest
            // rowid is returned.
            statement.executeQuery().use { rows ->
                if (rows.next()) json.decodeFromString<QuickChatRunDto>(rows.getString(1)) else null
            }
        }
    }

    /**
     * Rewrites status, run_json and partial_body for the run's id. If no row matched, check throws
     * IllegalStateException.
     */
    fun update(run: QuickChatRunDto, partialBody: String) {
        database.withConnection { connection ->
            connection.prepareStatement("UPDATE quick_chat_run SET status = ?, run_json = ?, partial_body = ? WHERE id = ?").use { statement ->
                statement.setString(1, run.status.name)
                statement.setString(2, json.encodeToString(run))
                statement.setString(3, partialBody)
                statement.setString(4, run.id)
                check(statement.executeUpdate() == 1) { "Quick Chat run not found" }
            }
        }
    }

    fun partial(id: String): String = database.withConnection { connection ->
        val run = byId(id)
        // When the run has executive provenance, the text comes from the executive runtime for
        // that tenant and work item, and partial_body is never read.
        val provenance = run?.executiveProvenance
        if (provenance != null) {
            return@withConnection ExecutiveRecommendationRuntime(ExecutiveRepository(database))
                .publicTextForWorkItem(provenance.join.businessTenantId, Id(provenance.workItemId))
        }
        // An unknown id fails the check instead of returning a value.
        connection.prepareStatement("SELECT partial_body FROM quick_chat_run WHERE id = ?").use { statement ->
            statement.setString(1, id)
            statement.executeQuery().use { rows ->
                check(rows.next()) { "Quick Chat run not found" }
                rows.getString(1)
            }
        }
    }

    /**
     * Lists every run in an active status across all conversations, with no ordering.
     */
    fun interruptible(): List<QuickChatRunDto> = database.withConnection { connection ->
        connection.prepareStatement("SELECT run_json FROM quick_chat_run WHERE status IN ('STARTING','STREAMING','STOPPING')")
            .use { statement -> statement.executeQuery().use { rows -> buildList { while (rows.next()) add(json.decodeFromString(rows.getString(1))) } } }
    }

    /**
     * Counts the same statuses as interruptible. COUNT(*) yields one row, so the check expects
     * that row.
     */
    fun activeCount(): Int = database.withConnection { connection ->
        connection.createStatement().use { statement ->
            statement.executeQuery("SELECT COUNT(*) FROM quick_chat_run WHERE status IN ('STARTING','STREAMING','STOPPING')").use { rows ->
                check(rows.next())
                rows.getInt(1)
            }
        }
    }
}
