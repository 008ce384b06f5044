package app.host.conversation

/** Result of a service call: a value or a coded failure. */
sealed class ServiceResult<out T> {
    data class Ok<T>(val value: T) : ServiceResult<T>()
    /**
     * Typed as Nothing, so covariance lets it stand for any ServiceResult.
     */
    data class Failure(val code: String, val message: String) : ServiceResult<Nothing>()
}
