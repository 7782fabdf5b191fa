/*
 * Carries the outcome of one motion analysis pass; idle() builds an IDLE result with zero
 * fractions and no triggers, stamped at the given time or 0.
 */
package ai.openclaw.companion.camera

/** Result of one motion analysis pass. */
data class MotionResult(
    val state: MotionState,
    val changedFraction: Float,
    val meanDelta: Float,
    val triggeredWake: Boolean,
    val triggeredMotion: Boolean,
    val timestampMs: Long,
) {
    companion object {
        fun idle(timestampMs: Long = 0L): MotionResult =
            MotionResult(MotionState.IDLE, 0f, 0f, false, false, timestampMs)
    }
}
