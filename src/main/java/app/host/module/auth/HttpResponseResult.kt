package app.host.module.auth

/** A control-plane HTTP answer as received; a request that timed out carries no status. */
data class HttpResponseResult(
    val status: Int?,
    val body: String,
    val timedOut: Boolean = false,
) {
    val isOk: Boolean get() = !timedOut && status != null && status in 200..299
}
