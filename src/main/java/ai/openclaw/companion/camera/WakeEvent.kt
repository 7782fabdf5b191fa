package ai.openclaw.companion.camera

/** A wake decision: when it happened, why, and the motion change fraction. */
data class WakeEvent(
    val atMs: Long,
    val reason: WakeReason,
    val changedFraction: Float = 0f,
)
