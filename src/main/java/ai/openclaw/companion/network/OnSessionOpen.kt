package ai.openclaw.companion.network

/**
 * Delegates an opened session and its connected socket to handleOpen.
 */
private fun GatewaySocket.onSessionOpen(
    sessionToken: GatewaySocket.Session,
    connectedSocket: WebSocketConnection,
) = handleOpen(sessionToken, connectedSocket)
