package ai.openclaw.companion.menu

/**
 * Double-tap timing for the face screen.
 */
object FaceGestures {
    /** Max gap between two taps to count them as one double-tap. */
    const val DOUBLE_TAP_WINDOW_MS: Long = 350L

    /** True when [nowMs] lands inside [DOUBLE_TAP_WINDOW_MS] after a tap at [previousAtMs]. */
    fun isDoubleTap(previousAtMs: Long, nowMs: Long): Boolean {
        // Zero or below means no pending tap.
        if (previousAtMs <= 0L) return false
        val delta = nowMs - previousAtMs
        // A gap of 0 ms, a negative gap, or one over 350 ms fails.
        return delta in 1..DOUBLE_TAP_WINDOW_MS
    }
}
