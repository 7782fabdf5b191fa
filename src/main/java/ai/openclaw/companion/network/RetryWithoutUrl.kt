package ai.openclaw.companion.network

/** Reports the missing URL as a failure and returns whether the retry policy allows another try. */
private fun GatewaySocket.retryWithoutUrl(): Boolean {
    // The message is recorded before publishFailure runs, as this failure's reason.
    lastCloseMessage = "No gateway URL available"
    publishFailure()
    return retryAllowed()
}
