package app.host

import app.stubs.ControlPlaneStandIn
import app.stubs.ModelStandIn
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files

/**
 * The tests' one fixture: a database file in a temporary folder, the control-plane and model
 * stand-ins in-process on free ports, and the host's own wiring. [serve] starts the HTTP API.
 */
class TestHost(vararg overrides: Pair<String, String>) : AutoCloseable {
    val controlPlane = ControlPlaneStandIn()
    val modelStandIn = ModelStandIn()
    val host = Host(Settings.load(emptyMap()).with(
        "host.database" to Files.createTempDirectory("host-test").resolve("host.db").toString(),
        "host.port" to "0",
        "controlplane.url" to "http://127.0.0.1:${controlPlane.start()}",
        "model.url" to "http://127.0.0.1:${modelStandIn.start()}",
        *overrides,
    ))
    private var port = 0

    /** Serves the API on a free port and returns its base URL. */
    fun serve(): String {
        if (port == 0) port = host.start()
        return "http://127.0.0.1:$port/api"
    }

    /** Calls the running API: the status and the body's text. */
    fun http(method: String, path: String, body: String? = null): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI(serve() + path)).header("content-type", "application/json")
            .method(method, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody()).build()
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    override fun close() {
        if (port != 0) host.stop()
        controlPlane.stop()
        modelStandIn.stop()
    }
}
