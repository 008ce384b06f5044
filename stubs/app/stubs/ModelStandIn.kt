// Stand-in for the model provider's HTTP API (POST /v1/stream, newline-delimited JSON events).
package app.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Answers each prompt with a reply built from its last line, one word a chunk, [chunkDelayMillis] apart. */
class ModelStandIn(@Volatile var chunkDelayMillis: Long = 0) : StandIn() {

    override fun Application.module() {
        routing {
            post("/v1/stream") {
                val request = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
                val model = request?.get("model")?.jsonPrimitive?.content
                val prompt = request?.get("prompt")?.jsonPrimitive?.content
                if (model.isNullOrBlank() || prompt == null) {
                    call.respondText("model and prompt are required", status = HttpStatusCode.BadRequest)
                    return@post
                }
                val chunks = reply(model, prompt).split(' ').let { words -> words.mapIndexed { i, w -> if (i < words.lastIndex) "$w " else w } }
                call.respondTextWriter(ContentType("application", "x-ndjson")) {
                    for (chunk in chunks) {
                        write(buildJsonObject { put("delta", JsonPrimitive(chunk)) }.toString() + "\n"); flush()
                        delay(chunkDelayMillis)
                    }
                    write(buildJsonObject {
                        putJsonObject("usage") { put("inputTokens", words(prompt)); put("outputTokens", chunks.size) }
                    }.toString() + "\n")
                    flush()
                }
            }
        }
    }

    private fun words(text: String) = text.split(Regex("\\s+")).count { it.isNotEmpty() }

    // The reply names the model and repeats the prompt's last line (the latest message) reversed
    // word by word, so a caller can tell which prompt it answered.
    private fun reply(model: String, prompt: String): String {
        val last = prompt.lines().lastOrNull { it.isNotBlank() }.orEmpty().substringAfter(": ").trim()
        return "$model heard ${words(last)} words: ${last.split(Regex("\\s+")).reversed().joinToString(" ")}"
    }
}
