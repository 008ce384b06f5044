package app.shared.contracts.http

/** Sync wire constants: the client id that stamps host-generated (system) writes. */
object SyncWireCodec {
    const val SYSTEM_CLIENT_ID = "system"
}
