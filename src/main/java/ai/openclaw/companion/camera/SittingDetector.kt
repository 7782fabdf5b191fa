/*
 * Tracks whether a person is seated, using face detections, and reports when they stand up after
 * sitting a long time. onMotion stores the latest motion state and the time of the last active
 * result, meaning one that is neither STILL nor IDLE. onFaces runs an ABSENT/PRESENT phase machine
 * with confirmation delays and returns true when it detects a stand-up. Call onMotion before
 * onFaces so the stand-up check sees current motion. reset restores the initial state.
 */
package ai.openclaw.companion.camera

class SittingDetector(
    private val minSittingMs: Long = 600_000L,
    private val absentConfirmMs: Long = 2_500L,
    private val presentConfirmMs: Long = 600L,
    private val lostGraceMs: Long = 700L,
) {
    private enum class Phase { ABSENT, PRESENT }

    private var phase = Phase.ABSENT
    /**
     * Set far in the past so the first face after construction or reset passes the
     * presentConfirmMs check at once. The value is halved so that subtracting it from a timestamp
     * cannot overflow.
     */
    private var phaseSinceMs = Long.MIN_VALUE / 2

    var seatedSinceMs: Long? = null
        private set
    var lastMotionAtMs: Long = 0L
        private set
    var motion: MotionState = MotionState.IDLE
        private set
    var seated: Boolean = false
        private set

    fun onMotion(result: MotionResult) {
        motion = result.state
        if (result.state != MotionState.STILL && result.state != MotionState.IDLE) {
            lastMotionAtMs = result.timestampMs
        }
    }

    fun onFaces(result: FaceDetectionResult): Boolean {
        val now = result.timestampMs
        var stood = false

        if (result.count > 0) {
            if (phase == Phase.ABSENT && seated && seatedSinceMs != null) {
                val sittingSince = seatedSinceMs!!
                // Example with defaults: seated at 0, face lost at 5000, face seen again at 5400.
                // Then 5400 < 600000 and 400 < 700, so presence resumes and seatedSinceMs is kept.
                if (now - sittingSince < minSittingMs && now - phaseSinceMs < lostGraceMs) {
                    // A short face dropout within lostGraceMs resumes presence
                    // without waiting for presentConfirmMs.
                    phase = Phase.PRESENT
                    phaseSinceMs = now
                    return false
                }
            }
            if (phase == Phase.ABSENT) {
                if (now - phaseSinceMs < presentConfirmMs) return false
                phase = Phase.PRESENT
                phaseSinceMs = now
            }
            if (seatedSinceMs == null) seatedSinceMs = now
            seated = true
        } else {
            // Seating ends only once faces have stayed gone for absentConfirmMs. The result is
            // true only if sitting lasted minSittingMs and active motion came within twice that
            // window. Example: active motion at 601000 and a check at 603000 gives 2000 <= 5000.
            if (phase == Phase.ABSENT && seated && now - phaseSinceMs >= absentConfirmMs) {
                val sittingSince = seatedSinceMs ?: 0L
                val sittingLongEnough = now - sittingSince >= minSittingMs
                val recentMotion = motion != MotionState.STILL && motion != MotionState.IDLE &&
                    now - lastMotionAtMs <= absentConfirmMs * 2
                if (sittingLongEnough && recentMotion) stood = true
                seated = false
                seatedSinceMs = null
            }
            if (phase == Phase.PRESENT) {
                phase = Phase.ABSENT
                phaseSinceMs = now
            }
        }
        return stood
    }

    fun reset() {
        phase = Phase.ABSENT
        phaseSinceMs = Long.MIN_VALUE / 2
        seatedSinceMs = null
        seated = false
        lastMotionAtMs = 0L
        motion = MotionState.IDLE
    }

    /** @param faceCount current count, @param previousFaceCount previous count, @param motionState current motion state. */
    fun stoodUp(faceCount: Int, previousFaceCount: Int, motionState: MotionState): Boolean =
        previousFaceCount > 0 &&
            faceCount == 0 &&
            motionState != MotionState.STILL &&
            motionState != MotionState.IDLE
}
