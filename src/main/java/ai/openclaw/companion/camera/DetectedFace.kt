package ai.openclaw.companion.camera

/**
 * Ein erkanntes Gesicht mit seinen Rohwerten.
 */
data class DetectedFace(
    val id: Int,
    /** Bounding Box des Gesichts. */
    val bounds: Box,
    val headAngleY: Float,
    val headAngleX: Float,
    /** Wahrscheinlichkeit, dass das linke Auge offen ist. */
    val leftEyeOpen: Float,
    val rightEyeOpen: Float,
    /** Lächel-Wahrscheinlichkeit. */
    val smilingProbability: Float,
    /** Tracking-ID, falls vorhanden. */
    val trackingId: Int? = null,
) {
    /**
     * Both eyes must be below the threshold, so 0.1 and 0.9 is no blink; exactly 0.15 counts as
     * open.
     */
    val isBlinking: Boolean
        get() = leftEyeOpen < BLINK_THRESHOLD && rightEyeOpen < BLINK_THRESHOLD

    companion object {
        /** Augen gelten unter dieser Offenheit als geschlossen. */
        const val BLINK_THRESHOLD = 0.15f
    }
}
