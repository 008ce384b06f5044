/*
 * Adapts one model HTTP endpoint to ModelAdapter. stream(Prompt) posts the prompt and turns each
 * response line into a Token or Usage event as the line arrives. The blocking stream collects that
 * flow on the calling thread and passes on only the text deltas. generate joins those deltas into
 * one string, so all three entry points share one request path and one error path.
 */
package app.host.model

import app.host.conversation.Prompt
import app.host.provider.ModelStreamEvent
import app.shared.contracts.http.ModelUsageDto
import io.ktor.client.HttpClient
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readLine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Streams from a model HTTP API: POST {baseUrl}/v1/stream with {"model", "prompt"}; the answer is
 * newline-delimited JSON, {"delta": "..."} per chunk and {"usage": {"inputTokens", "outputTokens"}}
 * at the end, or {"error": "..."} when the model fails.
 */
class HttpModelAdapter(
    override val modelId: String,
    private val baseUrl: String,
    private val client: HttpClient,
) : ModelAdapter {

    override fun stream(prompt: Prompt): Flow<ModelStreamEvent> = channelFlow {
        // The JSON builder escapes the prompt text, so quotes or newlines in it still give a valid
        // body.
        val body = buildJsonObject { put("model", modelId); put("prompt", prompt.text) }.toString()
        client.preparePost("${baseUrl.trimEnd('/')}/v1/stream") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }.execute { response ->
            if (!response.status.isSuccess()) error("model API answered ${response.status}: ${response.bodyAsText().take(200)}")
            // Reading the body as a channel lets each line be emitted as soon as it arrives,
            // instead of after the whole answer.
            val channel = response.bodyAsChannel()
            while (true) {
                // readLine gives null at the end of the body, which ends the loop and completes
                // the flow normally.
                val line = channel.readLine() ?: break
                if (line.isBlank()) continue
                val event = Json.parseToJsonElement(line).jsonObject
                // The error key is checked before delta and usage. An error line therefore throws
                // out of execute and the flow, and the collector gets the exception instead of any
                // further events.
                event["error"]?.let { error("model API failed: ${it.jsonPrimitive.content}") }
                event["delta"]?.let { send(ModelStreamEvent.Token(it.jsonPrimitive.content)) }
                // A line carrying both delta and usage sends both, delta first. A usage object
                // without either count throws from getValue.
                event["usage"]?.jsonObject?.let {
                    send(ModelStreamEvent.Usage(ModelUsageDto(
                        inputTokens = it.getValue("inputTokens").jsonPrimitive.int,
                        outputTokens = it.getValue("outputTokens").jsonPrimitive.int,
                    )))
                }
            }
        }
    }

    /**
     * runBlocking holds the calling thread until the flow completes or throws. Token extends Text,
     * so every delta reaches onChunk, while Usage events are dropped.
     */
    override fun stream(prompt: String, onChunk: (String) -> Unit) = runBlocking {
        stream(Prompt(prompt)).collect { if (it is ModelStreamEvent.Text) onChunk(it.delta) }
    }

    /**
     * If the stream throws part way, the exception propagates and the chunks appended so far are
     * discarded.
     */
    override fun generate(prompt: String): String = buildString { stream(prompt) { append(it) } }
}
