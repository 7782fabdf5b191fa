package ai.openclaw.companion.voice

import ai.openclaw.companion.menu.VoiceListenState

/**
 * Voice status the menu / home status card renders, distinguishing real
 * listening from merely enabled voice so the UI never shows a false green.
 *
 * Recognised labels include:
 *  - `LISTENING` "hört zu"   — wake actually armed
 *  - `STARTING`  "Spracherkennung startet …" — intent is on+permitted, wake not armed yet
 *  - `MIC_MISSING` "Sprache aus — Mikrofon fehlt" — intent on but mic
 *    permission missing
 *  - `DISABLED`  "Sprache aus" — wake intent off
 *
 * Pure resolver is JVM-testable without Android.
 */
data class VoiceStatus
(
    val kind: Kind,
    /** Short human label. */
    val text: String,
    /** True for the LISTENING, IN_CALL, THINKING and ANSWERED states. */
    val healthy: Boolean,
)
{
    enum class Kind
    {
        LISTENING,
        STARTING,
        MIC_MISSING,
        DISABLED,

        /** A Realtime voice-call is in progress (CONNECTING / LISTENING /
         * SPEAKING). [text] reads "Gespräch". */
        IN_CALL,

        /** A gateway ask is in flight — reads "denke nach …". */
        THINKING,

        /** The most recent ask was answered; reads "Antwort". */
        ANSWERED,

        /** The most recent ask failed without an answer. */
        NO_ANSWER,

        /** Intent is on and mic granted but listening is not running and a
         * session error is known; the label carries the reason. */
        SESSION_FAILED,

        /** TTS audio frames were dropped during playback. */
        AUDIO_DROPPED,
    }

    companion object
    {
        /** German label strings. */
        const val TEXT_LISTENING = "hört zu"
        const val TEXT_STARTING = "Spracherkennung startet …"
        const val TEXT_MIC_MISSING = "Sprache aus — Mikrofon fehlt"
        const val TEXT_DISABLED = "Sprache aus"

        /** Label while a Realtime voice-call is active. */
        const val TEXT_IN_CALL = "Gespräch"

        /** Label while an ask is running. */
        const val TEXT_THINKING = "denke nach …"

        /** Label after an ask was answered. */
        const val TEXT_ANSWERED = "Antwort"

        /** Prefix of the no-answer label. Suffix interpolates the error. */
        const val TEXT_NO_ANSWER = "Keine Antwort — Gateway?"

        /** Label when TTS playback dropped audio frames. */
        const val TEXT_AUDIO_DROPPED = "Ton wurde teilweise verworfen — Puffer zu klein"

        /**
         * Pure resolver — distinguishes "intent on but mic not granted yet"
         * from "engine started" so the UI never renders false-green.
         *
         * @param wakeEnabled   voice activation intent
         * @param micGranted    microphone permission granted
         * @param listening     wake listening is actually running
         */
        fun resolve(
            wakeEnabled: Boolean,
            micGranted: Boolean,
            listening: Boolean,
            callState: RealtimeState = RealtimeState.IDLE,
            /** An ask is awaiting its reply. */
            answerPending: Boolean = false,
            /** Error of the most recent ask, if any. */
            answerError: String? = null,
            /** The most recent ask was answered. */
            answered: Boolean = false,
            /** Reason the voice session failed, rendered in the SESSION_FAILED label. */
            sessionError: String? = null,
            /** Cumulative TTS frames dropped during playback; > 0 renders AUDIO_DROPPED. */
            framesDropped: Long = 0L,
            /** Which wake engine is armed; shown as a label suffix while [listening]. */
            engine: WakeEngine = WakeEngine.NONE,
        ): VoiceStatus = when
        {
            // The first matching branch wins, so order is the priority. A live call comes before
            // every wake, mic and ask check, so a call shows THINKING or IN_CALL even with wake
            // disabled or the mic missing.
            callState == RealtimeState.THINKING -> VoiceStatus(Kind.THINKING, TEXT_THINKING, healthy = true)
            callState == RealtimeState.CONNECTING || callState == RealtimeState.LISTENING || callState == RealtimeState.SPEAKING -> VoiceStatus(Kind.IN_CALL, TEXT_IN_CALL, healthy = true)
            // A pending ask always shows feedback.
            answerPending -> VoiceStatus(Kind.THINKING, TEXT_THINKING, healthy = true)
            // An error is ignored once answered is true, so a later answer hides an earlier
            // failure. Example: answerError "timeout" gives "Keine Antwort — Gateway? (timeout)".
            answerError != null && !answered -> VoiceStatus(Kind.NO_ANSWER, "$TEXT_NO_ANSWER ($answerError)", healthy = false)
            // framesDropped>0 trumps DISABLED/MIC_MISSING/STARTING.
            framesDropped > 0 -> VoiceStatus(Kind.AUDIO_DROPPED, TEXT_AUDIO_DROPPED, healthy = false)
            // This check comes after the ask and dropped-frame branches, so those still show while
            // wake is off.
            !wakeEnabled -> VoiceStatus(Kind.DISABLED, TEXT_DISABLED, healthy = false)
            !micGranted -> VoiceStatus(Kind.MIC_MISSING, TEXT_MIC_MISSING, healthy = false)
            // ANSWERED is reachable only while listening. When answered is true and listening is
            // false, the result falls through to SESSION_FAILED or STARTING. Example: engine
            // ON_DEVICE gives "hört zu · genau".
            listening -> if (answered) VoiceStatus(Kind.ANSWERED, TEXT_ANSWERED, healthy = true) else VoiceStatus(Kind.LISTENING, TEXT_LISTENING + engineSuffix(engine), healthy = true)
            // Intent on + mic ok but not listening — a known error is clearer
            // than an infinite "still starting".
            sessionError != null -> VoiceStatus(Kind.SESSION_FAILED, "Sprache fehlgeschlagen — $sessionError", healthy = false)
            else -> VoiceStatus(Kind.STARTING, TEXT_STARTING, healthy = false)
        }

        /**
         * Maps voice state onto the menu states — [VoiceListenState.NOT_RUNNING]
         * for every case without real capture (mic not granted, an issue, not
         * listening).
         */
        fun listenState(wakeEnabled: Boolean, micGranted: Boolean, listening: Boolean, issue: WakeServiceIssue?): VoiceListenState = when
        {
            !wakeEnabled -> VoiceListenState.DISABLED
            !micGranted -> VoiceListenState.NOT_RUNNING
            // Any non-null issue yields NOT_RUNNING even while listening is true. The menu shows
            // LISTENING only with no issue.
            issue == null && listening -> VoiceListenState.LISTENING
            else -> VoiceListenState.NOT_RUNNING
        }

        /** Label suffix naming which engine is armed (empty for none). */
        private fun engineSuffix(engine: WakeEngine): String = when (engine)
        {
            WakeEngine.ON_DEVICE -> " · genau"
            WakeEngine.ACOUSTIC -> " · einfach"
            WakeEngine.NONE -> ""
        }
    }
}
