package app.host

import java.util.Properties

/**
 * The host's settings: src/main/resources/host.properties, each key overridable by an environment
 * variable named after it in upper case with dots as underscores (relay.url -> RELAY_URL).
 */
class Settings(private val values: Map<String, String>) {
    operator fun get(key: String): String? = values[key]?.takeIf { it.isNotBlank() }
    fun string(key: String): String = get(key) ?: error("setting $key is required")
    fun int(key: String): Int = string(key).toInt()
    fun with(vararg overrides: Pair<String, String>): Settings = Settings(values + overrides)

    companion object {
        fun load(environment: Map<String, String> = System.getenv()): Settings {
            val properties = Properties()
            Settings::class.java.getResourceAsStream("/host.properties")?.use(properties::load)
            return Settings(properties.stringPropertyNames().associateWith { key ->
                environment[key.uppercase().replace('.', '_')] ?: properties.getProperty(key)
            })
        }
    }
}
