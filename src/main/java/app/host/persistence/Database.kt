package app.host.persistence

import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import kotlinx.serialization.json.JsonBuilder

/** SQL dialects the repositories compare with; this host always runs SQLite. */
enum class Dialect { SQLITE, HOSTED_TSQL }

/**
 * The host's SQLite database file. Opening it applies /schema.sql. The outermost withConnection or
 * transaction binds its connection to the thread, so nested calls share that connection.
 */
class Database(private val path: String) {
    val hostDialect: Dialect = Dialect.SQLITE
    private val bound = ThreadLocal<Connection?>()
    private val properties = Properties().apply {
        setProperty("journal_mode", "WAL")
        setProperty("busy_timeout", "10000")
        setProperty("transaction_mode", "IMMEDIATE")
    }

    init {
        val schema = checkNotNull(Database::class.java.getResource("/schema.sql")) { "schema.sql is missing" }.readText()
        withConnection { c -> c.createStatement().use { it.executeUpdate(schema) } }
    }

    fun <T> withConnection(block: (Connection) -> T): T {
        bound.get()?.let { return block(it) }
        return DriverManager.getConnection("jdbc:sqlite:$path", properties).use { c ->
            bound.set(c)
            try { block(c) } finally { bound.remove() }
        }
    }

    /** Commits when block returns and rolls back when it throws; inside another transaction it joins that one. */
    fun <T> transaction(block: (Connection) -> T): T = withConnection { c ->
        if (!c.autoCommit) return@withConnection block(c)
        c.autoCommit = false
        try {
            block(c).also { c.commit() }
        } catch (e: Throwable) {
            c.rollback()
            throw e
        } finally {
            c.autoCommit = true
        }
    }
}

/** The next free per-conversation message seq (1 for an empty conversation). */
fun Connection.nextSeq(conversationId: String): Long =
    prepareStatement("SELECT COALESCE(MAX(seq), 0) + 1 FROM message WHERE conversation_id = ?").use { ps ->
        ps.setString(1, conversationId)
        ps.executeQuery().use { rs -> rs.next(); rs.getLong(1) }
    }

val Connection.isSqlite: Boolean get() = metaData.databaseProductName == "SQLite"

/** The JSON settings of stored payloads: defaults are written, unknown keys are skipped on read. */
fun configureJson(builder: JsonBuilder) {
    builder.encodeDefaults = true
    builder.ignoreUnknownKeys = true
}
