/*
 * A runtime exception that carries a code alongside its message.
 */
package app.host.account

class PersonalExecutionDeniedException(
    val code: String,
    override val message: String,
) : RuntimeException(message)
