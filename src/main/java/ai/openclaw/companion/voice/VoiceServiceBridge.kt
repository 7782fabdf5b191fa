package ai.openclaw.companion.voice

import ai.openclaw.companion.network.GatewayClient
import kotlinx.coroutines.flow.StateFlow

/**
 * Bridge from the host app to the voice service. It surfaces:
 *
 * - [sessionState] — current Realtime session state
 * - [sessionError] — human-readable reason the session failed (null by default)
 * - [sessionErrorCode] — machine-readable failure code (null by default)
 * - [playbackDropped] — dropped TTS audio frames
 * - [startSession] — ask to open a Realtime session
 * - [speak] — suspend TTS request; returns true when playable audio was queued/played
 * - [withGatewayClient] — run an action against the gateway client
 */
interface VoiceServiceBridge {
    /**
     * The only abstract property. sessionError, sessionErrorCode and playbackDropped default to
     * null and 0, the values VoiceStatus.resolve treats as no session failure and no dropped
     * frames, so an implementation that tracks none of them keeps those defaults.
     */
    val sessionState: StateFlow<RealtimeState>

    /** Operator-visible reason the Realtime session failed. Default null. */
    val sessionError: String? get() = null

    /** Machine-readable counterpart of [sessionError]. Default null. */
    val sessionErrorCode: String? get() = null

    /** Cumulative TTS audio frames dropped during playback. Default 0. */
    val playbackDropped: Long get() = 0L

    /** Open a Realtime session. Returns true on accepted-start, false when
     * the start was refused. */
    fun startSession(transcript: String): Boolean

    /**
     * Request a TTS utterance. Default false. A true return means audio was
     * queued/played.
     */
    suspend fun speak(text: String): Boolean = false

    /**
     * Run one gateway request with the current gateway client.
     */
    suspend fun withGatewayClient(action: suspend GatewayClient.() -> Unit)
}
