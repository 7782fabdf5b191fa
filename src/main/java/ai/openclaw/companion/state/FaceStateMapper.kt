package ai.openclaw.companion.state

import ai.openclaw.companion.face.EmotionState
import ai.openclaw.companion.face.Mood

/**
 * Maps the companion's semantic state + the current health into what the
 * pixel face understands: an [EmotionState], a [Mood] and a few flags.
 *
 * Pure and deterministic — given the same inputs it always paints the same
 * face.
 */
object FaceStateMapper {

    /**
     * @param speakingNow runtime flag set while speech output is live
     * @param moodHint     a mood that replaces the snapshot's mood when given
     */
    fun map(
        snapshot: CompanionSnapshot,
        health: CompanionHealth,
        speakingNow: Boolean = false,
        moodHint: Mood? = null,
    ): FaceState {
        val state = snapshot.state
        // The snapshot's speaking flag only counts during ALARM; in other states only the live
        // runtime flag makes the face speak.
        val speaking = speakingNow || (snapshot.speaking && state == CompanionState.ALARM)
        // Speaking wins over listening, so both flags are never true together.
        val listening = state == CompanionState.AUFMERKSAM && !speaking
        val sleeping = state == CompanionState.SCHLAFEND
        val resting = state.isResting

        val baseEmotion = when {
            speaking -> EmotionState.SPEAKING
            listening -> EmotionState.LISTENING
            else -> state.emotion
        }

        // sleeping never accepts a health overlay.
        if (sleeping) return FaceState(EmotionState.SLEEPING, Mood.TIRED, false, false, true, null)

        // health overlay only when neither listening nor speaking
        val emotion =
            if (listening || speaking) baseEmotion else health.overlayEmotion(baseEmotion)
        // The gateway overlay below can still replace this, even a mood from moodHint.
        var mood = moodHint ?: snapshot.mood

        // The health mood overlay only applies while awake and the gateway is offline.
        if (!resting && health.primary is CapabilityIssue.GatewayOffline) {
            mood = health.overlayMood(mood)
        }

        // The explanation is only shown while awake or dreaming.
        val explanation = if (resting && state != CompanionState.TRÄUMEND)
            null
        else
            health.primary?.explanation

        // Only awake faces report blind; the sleeping face keeps the default false.
        return FaceState(emotion, mood, listening, speaking, sleeping = false, explanation = explanation, blind = health.blind)
    }

    data class FaceState(
        val emotion: EmotionState,
        val mood: Mood,
        val listening: Boolean,
        val speaking: Boolean,
        val sleeping: Boolean,
        val explanation: String?,
        val blind: Boolean = false,
    )
}
