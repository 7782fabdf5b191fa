package ai.openclaw.companion.camera

import kotlin.math.max
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * WakeArbiter fuses two signals into a single wake decision:
 *
 * 1) MOTION — if the motion sample triggered a wake, or is in the WAKE state,
 *    and that sample happened within [wakeMotionWindowMs] of the current time,
 *    it counts as a wake candidate.
 * 2) FACE APPEARANCE — if a face has just appeared after a quiet gap, count it
 *    as a wake candidate even if motion is mild.
 *
 * The arbiter is pure: deterministic by (motion, faceCount, nowMs) and its
 * own face-epoch state. No IO, no Android deps.
 *
 * Returns true when the caller should wake. The caller is responsible for
 * acting on it.
 */
class WakeArbiter(
    private val wakeMotionWindowMs: Long = 3000L,
    /** How long faces may be absent before the current face epoch ends and
     *  a later face counts as a fresh appearance. */
    private val faceAppearHoldMs: Long = 1500L,
) {
    /**
     * Long.MIN_VALUE means no face epoch is open; age is only computed otherwise, avoiding
     * overflow.
     */
    private var lastFaceSeenAtMs: Long = Long.MIN_VALUE
    private var faceEpochStartedAtMs: Long = Long.MIN_VALUE

    /**
     * Call this on every face-detection sample (even when faceCount == 0) and
     * on every motion sample. The return value indicates whether the caller
     * should wake now.
     */
    fun evaluate(motion: MotionResult, faceCount: Int, nowMs: Long): Boolean {
        // Inclusive: a sample exactly wakeMotionWindowMs old counts; one stamped after nowMs has
        // negative age and counts too.
        val motionWoke = motion.triggeredWake && (nowMs - motion.timestampMs) <= wakeMotionWindowMs
        val motionRecent = motion.state == MotionState.WAKE && (nowMs - motion.timestampMs) <= wakeMotionWindowMs

        // Face epoch: each sample with faceCount>0 re-arms the appearance
        // hold. Once the gap since the last face sample exceeds
        // faceAppearHoldMs, we end the epoch. Coming back later starts a new
        // epoch and produces a fresh wake candidate.
        val faceAppeared: Boolean = faceCount > 0 && lastFaceSeenAtMs == Long.MIN_VALUE
        // faceAppeared was computed before this update, so only an epoch's first face sample
        // wakes. Only a zero-face sample closes the epoch: hold 1500, last face 1000, empty at
        // 2500 keeps it, at 2501 ends it.
        if (faceCount > 0) {
            if (lastFaceSeenAtMs == Long.MIN_VALUE) {
                faceEpochStartedAtMs = nowMs
            }
            lastFaceSeenAtMs = nowMs
        } else if (lastFaceSeenAtMs != Long.MIN_VALUE && (nowMs - lastFaceSeenAtMs) > faceAppearHoldMs) {
            // Reset epoch — face has left long enough.
            lastFaceSeenAtMs = Long.MIN_VALUE
            faceEpochStartedAtMs = Long.MIN_VALUE
        }

        // A face appearing — even briefly — wakes us. After the epoch ends the
        // hold timer resets so subsequent presences trigger again.
        return motionWoke || motionRecent || faceAppeared
    }

    /**
     * The next face sample then counts as an appearance.
     */
    fun reset() {
        lastFaceSeenAtMs = Long.MIN_VALUE
        faceEpochStartedAtMs = Long.MIN_VALUE
    }

    companion object {
        /**
         * Convert a changed-pixel fraction into a motion activity score in
         * [0, 1).
         */
        fun activityScore(changedFraction: Float, scale: Float = 6f): Float {
            // Negatives clamp to 0; e.g. 0.1 × 6 = 0.6, tanh ≈ 0.54.
            val clamped = max(0f, changedFraction) * scale
            // tanh shape: deterministic and bounded.
            return tanh(clamped)
        }

        /** Euclidean distance between the look points of two gaze targets. */
        fun gazeDistance(a: GazeTarget, b: GazeTarget): Float {
            val dx = a.lookX - b.lookX
            val dy = a.lookY - b.lookY
            return sqrt(dx * dx + dy * dy)
        }
    }
}
