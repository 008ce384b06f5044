// Starts the three stand-ins for the outside servers (control plane, model provider, relay) on the
// ports of the host's settings, for running the host by hand: `mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=app.stubs.StandInsKt`.
package app.stubs

import app.host.Settings
import java.net.URI

fun main() {
    val settings = Settings.load()
    val controlPlane = ControlPlaneStandIn().start(URI(settings.string("controlplane.url")).port)
    val model = ModelStandIn().start(URI(settings.string("model.url")).port)
    val relay = RelayStandIn(settings.string("relay.token")).start(settings["relay.url"]?.let { URI(it).port } ?: 8093)
    println("control plane :$controlPlane, model :$model, relay :$relay")
    Thread.currentThread().join()
}
