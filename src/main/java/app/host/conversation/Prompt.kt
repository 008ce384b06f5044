package app.host.conversation

/** The text handed to a model adapter's stream. */
data class Prompt(val text: String)
