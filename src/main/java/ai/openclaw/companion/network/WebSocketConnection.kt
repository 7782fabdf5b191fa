package ai.openclaw.companion.network

/** Outgoing half of an open socket. */
interface WebSocketConnection {
    /** Sends a text frame; returns whether it was accepted. */
    fun send(text: String): Boolean
    /** Starts a graceful close. */
    fun close(code: Int, reason: String)
    /** Cancels the socket without a graceful close. */
    fun cancel()
}
