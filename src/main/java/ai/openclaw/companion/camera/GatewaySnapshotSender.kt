package ai.openclaw.companion.camera

import ai.openclaw.companion.network.GatewayClient

/**
 * Production [SnapshotSender] that attaches the capture to a real
 * `chat.send` RPC via [GatewayClient.sendRpc].
 *
 * The [GatewayClient] is resolved lazily from [clientProvider] at send-time
 * so the sender can be constructed before the gateway connection is
 * established. If the client is not yet available the send fails fast
 * with a clear error.
 */
class GatewaySnapshotSender(
    private val clientProvider: () -> GatewayClient?,
    private val sessionKey: () -> String? = { null },
    private val caption: () -> String = { DEFAULT_CAPTION },
) : SnapshotSender {

    override suspend fun send(message: SnapshotMessage): String {
        // The provider is queried on every send. A null client throws before any request is built.
        val client = clientProvider() ?: throw IllegalStateException("Gateway not connected")
        val params = SnapshotParams.chatSendWithImage(
            sessionKey(),
            caption(),
            message.dataUrl,
            message,
        )
        // The reply id is taken from runId, then messageId, else the literal "sent".
        val result = client.sendRpc("chat.send", params)
        return result?.get("runId")?.takeUnless { it.isJsonNull }?.asString
            ?: result?.get("messageId")?.takeUnless { it.isJsonNull }?.asString
            ?: "sent"
    }

    private companion object {
        const val DEFAULT_CAPTION = "Schau mal, das sehe ich gerade."
    }
}
