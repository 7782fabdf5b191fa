package ai.openclaw.companion.network

/**
 * The returned number equals the attempt published in the Connecting state.
 */
private fun GatewaySocket.runLoopAttempt(url: String): Int {
    attempt += 1
    currentUrl = url
    _state.value = ConnectionState.Connecting(attempt, url)
    return attempt
}
