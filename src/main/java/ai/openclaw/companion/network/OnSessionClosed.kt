package ai.openclaw.companion.network

/**
 * Delegates the close of this session, with its close text, to handleGone.
 */
private fun GatewaySocket.onSessionClosed(sessionToken: GatewaySocket.Session, close: String) = handleGone(sessionToken, close)
