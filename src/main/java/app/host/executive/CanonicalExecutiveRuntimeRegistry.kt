/*
 * Loads the canonical Executive definitions from the /executives.json resource on first use and
 * looks them up by manifest id. A missing resource raises IllegalStateException, and malformed
 * JSON fails to decode, at that first read rather than at startup.
 */
package app.host.executive

import app.shared.domain.AuthorityPolicy
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveManifest
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable
data class CanonicalExecutiveRuntimeDefinition(
    val manifest: ExecutiveManifest,
    val charter: ExecutiveCharter,
    val authorityPolicy: AuthorityPolicy,
)

/** The canonical Executives, read once from /executives.json. */
object CanonicalExecutiveRuntimeRegistry {
    /**
     * The lazy delegate is synchronised by default, so concurrent first readers parse the file
     * once.
     */
    val definitions: List<CanonicalExecutiveRuntimeDefinition> by lazy {
        val text = checkNotNull(javaClass.getResourceAsStream("/executives.json")) { "executives.json is missing" }
            .use { it.readBytes().decodeToString() }
        Json.decodeFromString(ListSerializer(CanonicalExecutiveRuntimeDefinition.serializer()), text)
    }

    /**
     * When ids repeat, the first entry wins; an unknown id gives null.
     */
    fun definition(executiveId: String): CanonicalExecutiveRuntimeDefinition? = definitions.firstOrNull { it.manifest.id == executiveId }
}
