package ai.openclaw.companion.network

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * [WebSocketEngine] over OkHttp ([GatewaySocket.defaultClient]): the socket's open, text frames,
 * close and failure reach [WebSocketEvents].
 */
class OkHttpWebSocketEngine : WebSocketEngine {
    override fun open(url: String, events: WebSocketEvents) {
        // OkHttp takes http(s) URLs and upgrades them itself.
        val request = Request.Builder().url(GatewaySocket.toHttpUrl(url)).build()
        GatewaySocket.defaultClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                events.onOpen(object : WebSocketConnection {
                    override fun send(text: String): Boolean = webSocket.send(text)
                    override fun close(code: Int, reason: String) {
                        webSocket.close(code, reason)
                    }
                    override fun cancel() = webSocket.cancel()
                })
            }

            override fun onMessage(webSocket: WebSocket, text: String) = events.onText(text)

            // The peer's close is answered, so the socket ends in onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                events.onClosed(reason.ifEmpty { "closed ($code)" })

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                events.onClosed(t.message ?: t.javaClass.simpleName)
        })
    }
}
