package ai.openclaw.companion.camera

/**
 * Pluggable face detection engine.
 *
 * A [FaceDetector] delegates raw detection to a [FaceEngine] and knows nothing about
 * the concrete detection library: swap the binding and the rest of the presence
 * perception keeps working.
 */
interface FaceEngine {

    /**
     * Detect faces in [luma]. [rotationDegrees] is the sensor→upright rotation
     * the engine is told about so it can interpret the frame.
     */
    fun detect(luma: LumaFrame, rotationDegrees: Int): List<DetectedFace>

    /** Release native resources. */
    fun close()
}
