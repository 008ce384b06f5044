package app.host.model

import app.host.Settings
import app.host.conversation.Prompt
import app.host.conversation.QuickChatResponseRuntime.ModelResolution
import app.host.conversation.StreamingModelAdapter
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.ProviderType
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO

/**
 * The models of the settings: `model.definitions` (comma list of definition ids, default
 * general-chat), served by the model HTTP API at `model.url`; `model.default` is the
 * application's default model.
 */
class ModelRegistry(private val settings: Settings) {
    private val baseUrl = settings["model.url"]
    // A streamed answer may take longer than the engine's default request timeout.
    private val client = HttpClient(CIO) { engine { requestTimeout = 0 } }
    private val adapters: Map<String, ModelAdapter> =
        (settings["model.definitions"] ?: DEFAULT_DEFINITION).split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .associateWith { id -> StreamingModelAdapter(HttpModelAdapter(id, baseUrl.orEmpty(), client)) }

    fun resolveModel(definitionId: String, providerId: String?): ModelResolution {
        quickChatModelFailure(definitionId, providerId)?.let { return ModelResolution.Unavailable(it) }
        val adapter = adapters.getValue(definitionId)
        return ModelResolution.Available(
            definitionId = definitionId,
            modelId = definitionId,
            name = definitionId,
            providerId = PROVIDER_ID,
            providerLabel = PROVIDER_LABEL,
            location = ExecutionLocation.CLOUD,
            providerType = ProviderType.HTTP,
            stream = { prompt -> adapter.stream(Prompt(prompt)) },
        )
    }

    /** Null when the model, on the provider if one is named, can be chosen. */
    fun quickChatModelFailure(modelId: String, providerId: String?): String? = when {
        modelId !in adapters -> "model $modelId is not available"
        providerId != null && providerId != PROVIDER_ID -> "model $modelId is not available from provider $providerId"
        else -> null
    }

    fun modelCallFailure(prompt: String): String? =
        if (baseUrl == null) "the model provider is not configured (model.url)" else null

    fun applicationDefaultModel(): String? = settings["model.default"]

    fun resolveAdapter(modelId: String): ModelAdapter? = if (baseUrl == null) null else adapters[modelId]

    companion object {
        const val DEFAULT_DEFINITION = "general-chat"
        const val PROVIDER_ID = "model-api"
        const val PROVIDER_LABEL = "Model API"
    }
}
