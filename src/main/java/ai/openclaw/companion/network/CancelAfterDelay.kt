package ai.openclaw.companion.network

import kotlinx.coroutines.delay

private suspend fun cancelAfterDelay(rejected: WebSocketConnection) {
    // Give the Close frame time to travel, then cancel the connection regardless.
    delay(GatewaySocket.SOCKET_CANCEL_GRACE_MS)
    // runCatching keeps a failing cancel from escaping the delayed cleanup.
    runCatching { rejected.cancel() }
}
