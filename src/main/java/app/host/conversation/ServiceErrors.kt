/*
 * Defines the failure code strings, each equal to its constant's name.
 */
package app.host.conversation

object ServiceErrors {
    const val NOT_FOUND = "NOT_FOUND"
    const val VALIDATION = "VALIDATION"
    const val STATE_CONFLICT = "STATE_CONFLICT"
    const val CONFLICT = "CONFLICT"
    const val UNAVAILABLE = "UNAVAILABLE"
    const val FORBIDDEN = "FORBIDDEN"
}
