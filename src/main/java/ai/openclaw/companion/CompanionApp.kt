package ai.openclaw.companion

import ai.openclaw.companion.network.GatewayConnection
import ai.openclaw.companion.voice.AndroidSpeechPlayer
import ai.openclaw.companion.voice.SpeechPlayer
import ai.openclaw.companion.voice.WakeWordService
import android.app.Application

/**
 * Application entry point. Owns one process-wide [GatewayConnection] and one
 * [SpeechPlayer], and hands out a single shared [CompanionCoordinator].
 */
class CompanionApp : Application() {

    /**
     * Assigned in onCreate; reading it earlier, including through getCoordinator, throws.
     */
    lateinit var gatewayConnection: GatewayConnection
        private set

    val speechPlayer: SpeechPlayer by lazy { AndroidSpeechPlayer() }

    private var _coordinator: CompanionCoordinator? = null

    /** Lazily-created shared coordinator; a closed one is replaced by a new instance. */
    @Synchronized
    fun getCoordinator(): CompanionCoordinator {
        val current = _coordinator
        // A closed coordinator is never reused; every replacement shares the same
        // gatewayConnection.
        if (current != null && !current.isClosed) return current
        return CompanionCoordinator(this, gatewayConnection, wakeWordFlow = { WakeWordService.wakeEvents })
            .also { _coordinator = it }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        gatewayConnection = GatewayConnection(this)
    }

    companion object {
        lateinit var instance: CompanionApp
            private set
    }
}
