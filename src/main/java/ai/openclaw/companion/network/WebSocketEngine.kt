package ai.openclaw.companion.network

/**
 * Minimal WebSocket substrate: `open` starts a socket to `url` and routes its
 * callbacks (open / text / closed) to [events].
 */
interface WebSocketEngine {
    /**
     * Returns nothing; callers receive the connection only through onOpen on events.
     */
    fun open(url: String, events: WebSocketEvents)
}
