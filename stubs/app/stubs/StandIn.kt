// What the three stand-ins in stubs/ share: their routes served by Ktor CIO on 127.0.0.1.
package app.stubs

import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.runBlocking

abstract class StandIn {
    private var server: EmbeddedServer<*, *>? = null

    protected abstract fun Application.module()

    /** Serves on [port] (0 takes a free one) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val started = embeddedServer(CIO, port = port, host = "127.0.0.1") { module() }.start(wait = false)
        server = started
        return runBlocking { started.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(100, 1_000)
        server = null
    }
}
