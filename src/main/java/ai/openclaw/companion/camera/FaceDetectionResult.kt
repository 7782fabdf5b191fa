package ai.openclaw.companion.camera

/**
 * One detection pass. Bounds are in upright (display) coordinates for a
 * [frameWidth] x [frameHeight] frame — overlay and gaze mapping use them directly.
 */
data class FaceDetectionResult(
    val faces: List<DetectedFace>,
    val frameWidth: Int,
    val frameHeight: Int,
    /** Frame timestamp (ms) this result describes. */
    val timestampMs: Long,
    /** Inference latency of the pass that produced this result. */
    val latencyMs: Long = 0L,
) {
    val count: Int get() = faces.size

    /** The face we are currently looking at (soft gaze lock), or null. */
    val primary: DetectedFace? get() = faces.firstOrNull()

    /**
     * A held result during the detector's grace window still reports true here, even though no
     * face was detected in that frame.
     */
    val hasFaces: Boolean get() = faces.isNotEmpty()

    /** Normalized gaze of the rendered [primary] face. Always in-bounds, face or not. */
    val gaze: GazeTarget
        get() = GazeMapper.gazeFor(primary?.bounds, frameWidth.toFloat(), frameHeight.toFloat())

    companion object {
        // Zero frame size makes gaze resolve to CENTER, since GazeMapper treats non-positive
        // dimensions as "no face".
        fun empty(timestampMs: Long = 0L) = FaceDetectionResult(emptyList(), 0, 0, timestampMs)
    }
}
