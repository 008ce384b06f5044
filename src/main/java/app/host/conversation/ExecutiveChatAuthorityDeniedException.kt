/*
 * Signals a denied authority check, with the denial code embedded in the message.
 */
package app.host.conversation

class ExecutiveChatAuthorityDeniedException(
    val code: String,
) : IllegalStateException("Executive authority could not be verified: $code")
