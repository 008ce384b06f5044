/*
 * A string function that discards its argument and always returns null.
 */
package app.host.conversation

internal object IgnoreString : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
