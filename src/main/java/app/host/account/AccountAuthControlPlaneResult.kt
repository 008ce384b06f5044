package app.host.account

/** A control-plane answer: its value, or a failure code with the HTTP status when there was one. */
sealed class AccountAuthControlPlaneResult<out T> {
    data class Success<out T>(val value: T) : AccountAuthControlPlaneResult<T>()
    data class Failure(val status: Int?, val code: String) : AccountAuthControlPlaneResult<Nothing>()
}
