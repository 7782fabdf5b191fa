package ai.openclaw.companion.voice

/**
 * Detects user speech while the assistant is talking.
 * Returns true on the frame where consecutive over-threshold frames meet
 * [requiredFrames].
 */
class BargeInDetector(
    private val thresholdDb: Double = DEFAULT_THRESHOLD_DB,
    private val requiredFrames: Int = DEFAULT_REQUIRED_FRAMES,
) {
    private var consecutive = 0

    fun feed(frame: ShortArray, count: Int = frame.size): Boolean {
        val rms = PcmFormat.rms(frame, count)
        return feed(PcmFormat.dbFs(rms))
    }

    fun feed(dbfs: Double): Boolean {
        if (dbfs >= thresholdDb) {
            consecutive++
            if (consecutive == requiredFrames) return true
        } else {
            consecutive = 0
        }
        return false
    }

    fun reset() {
        consecutive = 0
    }

    companion object {
        /** Level in dBFS at or above which a frame counts as speech. */
        const val DEFAULT_THRESHOLD_DB: Double = -38.0

        /** Number of consecutive over-threshold frames that trigger barge-in. */
        const val DEFAULT_REQUIRED_FRAMES: Int = 2
    }
}
