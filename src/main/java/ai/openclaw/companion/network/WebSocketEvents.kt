package ai.openclaw.companion.network

/** Inbound events from an open (or dying) socket. */
interface WebSocketEvents {
    fun onOpen(connection: WebSocketConnection)
    fun onText(text: String)
    /**
     * Gets only a reason string, with no close code, unlike close().
     */
    fun onClosed(reason: String)
}
