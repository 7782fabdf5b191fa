/*
 * Pairs one emotion with how long it holds, in milliseconds; duration is unchecked.
 */
package ai.openclaw.companion.face

data class EmotionStep(val emotion: EmotionState, val durationMs: Long)
