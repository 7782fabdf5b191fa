package ai.openclaw.companion.state

import ai.openclaw.companion.face.EmotionState
import ai.openclaw.companion.face.Mood

/**
 * Der veröffentlichte Companion-Zustand: der State, seit wann er gilt, die letzte Aktivität,
 * der Auslöser, die Stimmung und ob gerade gesprochen wird.
 */
data class CompanionSnapshot(
    val state: CompanionState = CompanionState.WACH,
    val stateSinceMs: Long = 0L,
    val lastActivityMs: Long = 0L,
    val reason: WakeTrigger? = null,
    /** Die aktuelle Stimmung. */
    val mood: Mood = Mood.DEFAULT,
    /** Gerade Echtzeit-Wiedergabe. */
    val speaking: Boolean = false,
) {
    /** Die Emotion des aktuellen States. */
    val emotion: EmotionState get() = state.emotion
}
