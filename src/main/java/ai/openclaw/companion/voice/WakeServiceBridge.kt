package ai.openclaw.companion.voice

import ai.openclaw.companion.network.GatewayClient
import kotlinx.coroutines.flow.StateFlow

// Bruecke zum WakeWordService: liest den Sitzungszustand, erlaubt das Starten
// einer Voice-Sitzung und das Sprechen eines Textes.
//
// Haelt keinen Dienst-Bezug. Jeder Zugriff wird zur Aufrufzeit aufgeloest, sodass
// ein spaeter gebundener Dienst sofort genutzt wird.
class WakeServiceBridge(
    private val serviceProvider: () -> WakeWordService?,
    // Fallback-Client fuer Gateway-RPCs, wenn kein Dienst gebunden ist.
    private val fallbackClient: () -> GatewayClient?,
) : VoiceServiceBridge {
    override val sessionState: StateFlow<RealtimeState>
        get() = serviceProvider()?.sessionState ?: WakeWordService.lastSessionState

    // Gateway-RPC zur Aufrufzeit ueber den aktiven Dienst, sonst ueber den
    // verbundenen Fallback-Client. No-op, wenn beides fehlt.
    override suspend fun withGatewayClient(action: suspend (GatewayClient) -> Unit) {
        val service = serviceProvider()
        // A bound service always takes precedence; the fallback client is only consulted when none
        // is bound.
        if (service != null) {
            service.withGatewayClient(action)
            return
        }
        // A disconnected fallback client counts as absent, so the action is not run.
        val client = fallbackClient()?.takeIf { it.isConnected }
        client?.let { action(it) }
    }

    /**
     * Without a bound service these report false, null or 0L rather than failing.
     */
    override fun startSession(transcript: String): Boolean = serviceProvider()?.startSession(transcript) ?: false

    override suspend fun speak(text: String): Boolean = serviceProvider()?.speak(text) ?: false

    override val sessionError: String?
        get() = serviceProvider()?.sessionError

    override val sessionErrorCode: String?
        get() = serviceProvider()?.sessionErrorCode

    override val playbackDropped: Long
        get() = serviceProvider()?.playbackDropped ?: 0L
}
