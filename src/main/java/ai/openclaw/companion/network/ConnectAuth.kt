package ai.openclaw.companion.network

/** Authentication credentials attached to the connect request. */
sealed interface ConnectAuth {
    /** Device-token auth. */
    data class DeviceToken(val token: String) : ConnectAuth
    /** Shared gateway token auth. */
    data class Token(val token: String) : ConnectAuth
    /** Gateway password auth. */
    data class Password(val password: String) : ConnectAuth
    /** Bootstrap token auth. */
    data class Bootstrap(val bootstrapToken: String) : ConnectAuth
}
