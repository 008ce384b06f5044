/*
 * Exception carrying only a message, with no wrapped cause.
 */
package app.host.remote.transport

class RemoteTransportException(message: String) : Exception(message)
