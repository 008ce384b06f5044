package app.host.provider

import app.shared.contracts.http.ModelUsageDto

/**
 * One event of a model's stream. Token is a Text and Completed is a Usage, so a consumer that
 * handles Text and Usage also takes the tokens and the final count of the executive's stream.
 */
sealed class ModelStreamEvent {
    open class Text(val delta: String) : ModelStreamEvent()
    class Token(val text: String) : Text(text)
    open class Usage(val counts: ModelUsageDto) : ModelStreamEvent()
    class Completed(val text: String, val approximateTokens: Int) :
        Usage(ModelUsageDto(inputTokens = 0, outputTokens = approximateTokens))
}
