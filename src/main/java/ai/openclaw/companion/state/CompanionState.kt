package ai.openclaw.companion.state

import ai.openclaw.companion.face.EmotionState

/**
 * Der Zustand des Companion.
 *
 * @param emotion       Emotion, die in diesem State gezeigt wird.
 * @param cameraFps     Bildrate der Kamera in diesem State.
 * @param realtimeReady Ob Echtzeit-Antworten möglich sind.
 * @param listening     Art des Zuhörens.
 * @param displayLevel  Helligkeitsstufe der Anzeige.
 * @param label         Anzeigename.
 */
enum class CompanionState(
    val emotion: EmotionState,
    val cameraFps: Int,
    val realtimeReady: Boolean,
    val listening: ListeningMode,
    val displayLevel: Float,
    val label: String,
) {
    /**
     * In these states canSpeakNow is true, since it reads realtimeReady directly; each pairs it
     * with full display level and realtime listening.
     */
    WACH(EmotionState.NEUTRAL, 30, true, ListeningMode.WAKE_WORD_AND_REALTIME, 1.0f, "Wach"),
    AUFMERKSAM(EmotionState.LISTENING, 30, true, ListeningMode.WAKE_WORD_AND_REALTIME, 1.0f, "Aufmerksam"),
    /**
     * The two states with realtimeReady false, matching isResting; a new resting state must also
     * be added there.
     */
    TRÄUMEND(EmotionState.TIRED, 1, false, ListeningMode.WAKE_WORD_ONLY, 0.30f, "Träumend"),
    /**
     * Frame rate 0: the only state where the camera delivers no frames.
     */
    SCHLAFEND(EmotionState.SLEEPING, 0, false, ListeningMode.WAKE_WORD_OPTIONAL, 0.05f, "Schlafend"),
    ALARM(EmotionState.SURPRISED, 30, true, ListeningMode.WAKE_WORD_AND_REALTIME, 1.0f, "Alarm"),
    ;

    /** Ruhende States: Träumend und Schlafend. */
    val isResting: Boolean get() = this == TRÄUMEND || this == SCHLAFEND

    /** Erreichbar fürs Gespräch, wenn Echtzeit bereit ist. */
    val canSpeakNow: Boolean get() = realtimeReady
}
