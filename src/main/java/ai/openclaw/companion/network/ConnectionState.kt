package ai.openclaw.companion.network

/**
 * Connection state.
 *
 * [isConnected] is true once the transport is open ([Connected] or [Ready]);
 * [isReady] is true only when the session is fully ready ([Ready]).
 */
sealed interface ConnectionState {
    /** Idle — no active connection attempt. */
    data object Disconnected : ConnectionState

    /** A connection attempt is in progress. */
    data class Connecting(
        val attempt: Int = 1,
        val url: String? = null,
    ) : ConnectionState

    /** Transport is open but the session is not ready yet. */
    data class Connected(
        val serverUrl: String,
    ) : ConnectionState

    /** Fully ready for application requests.
     *  [auth] carries the negotiated auth details, if any. */
    data class Ready(
        val serverUrl: String,
        val protocol: Int? = null,
        val serverVersion: String? = null,
        val auth: HelloAuth? = null,
    ) : ConnectionState

    /** Permanent or retryable failure. */
    data class Failed(
        val message: String,
        val attempts: Int,
        val willRetry: Boolean,
        val lastErrorCode: String? = null,
        val recommendedNextStep: String? = null,
        val url: String? = null,
    ) : ConnectionState

    /**
     * Connecting and Failed count as not connected, and Ready counts as connected, so a check for
     * an open transport need not list both states.
     */
    val isConnected: Boolean
        get() = this is Ready || this is Connected

    /**
     * Connected alone is not ready, so application requests must wait for Ready.
     */
    val isReady: Boolean
        get() = this is Ready
}
