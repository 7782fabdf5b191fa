/*
 * Copies the connection-related fields of CompanionSettings into an immutable snapshot that
 * gateway code reads.
 */
package ai.openclaw.companion.network

import ai.openclaw.companion.state.CompanionSettings

/** Snapshot of the settings the gateway needs to connect. */
data class GatewaySettings(
    val lastGatewayUrl: String? = null,
    val sessionKey: String? = null,
    val verboseLogging: Boolean = false,
    val wakeWordAutostart: Boolean = false,
    val wakePhrase: String? = null,
) {
    companion object {
        /**
         * Blank gatewayUrl and sessionKey become null, so consumers check for null rather than
         * empty text, and autoStart is renamed to wakeWordAutostart.
         */
        fun from(settings: CompanionSettings): GatewaySettings = GatewaySettings(
            lastGatewayUrl = settings.gatewayUrl.ifBlank { null },
            sessionKey = settings.sessionKey.takeIf { it.isNotBlank() },
            verboseLogging = settings.verboseLogging,
            wakeWordAutostart = settings.autoStart,
            wakePhrase = settings.effectiveWakePhrase,
        )
    }
}
