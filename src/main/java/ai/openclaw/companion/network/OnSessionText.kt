package ai.openclaw.companion.network

/**
 * Each text frame body for this session goes to handleFrame.
 */
private fun GatewaySocket.onSessionText(sessionToken: GatewaySocket.Session, body: String) = handleFrame(sessionToken, body)
