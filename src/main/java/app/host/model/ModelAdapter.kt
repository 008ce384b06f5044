package app.host.model

import app.host.conversation.Prompt
import app.host.provider.ModelStreamEvent
import kotlinx.coroutines.flow.Flow

/** One model: [modelId] is its definition id. */
interface ModelAdapter {
    val modelId: String
    fun generate(prompt: String): String
    /** Blocks until the model has finished, passing each text chunk in arrival order. */
    fun stream(prompt: String, onChunk: (String) -> Unit)
    fun stream(prompt: Prompt): Flow<ModelStreamEvent>
}
