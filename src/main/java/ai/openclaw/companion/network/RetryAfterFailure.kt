package ai.openclaw.companion.network

/** Publishes the failure and returns whether another attempt is allowed. */
private fun GatewaySocket.retryAfterFailure(): Boolean {
    val allowed = retryAllowed()
    // The flag is true only when no retry remains and the failure was transport-only.
    publishFailure(!allowed && wasTransportOnlyFailure())
    return allowed
}
