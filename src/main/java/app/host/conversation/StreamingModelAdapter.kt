/*
 * Wraps a model adapter so generate appends streamed chunks in order into one string; other
 * members delegate unchanged.
 */
package app.host.conversation

import app.host.model.ModelAdapter

internal class StreamingModelAdapter(private val adapter: ModelAdapter) : ModelAdapter by adapter {
    override fun generate(prompt: String): String {
        val final = StringBuilder()
        adapter.stream(prompt) { final.append(it) }
        return final.toString()
    }
}
