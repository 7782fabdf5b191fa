package ai.openclaw.companion.camera

/**
 * Pure helpers for the JPEG encode path. Android/CameraX free.
 */
object SnapshotEncoder {
    /** Default JPEG quality for snapshots. */
    const val DEFAULT_QUALITY = 80

    /** Fallback JPEG quality. */
    const val FALLBACK_QUALITY = 60

    /** Hard size cap in bytes. */
    const val MAX_BYTES = 400_000 // 400 kB

    /** JPEG qualities tried in order, indexed by attempt. */
    val qualityLadder: IntArray = intArrayOf(DEFAULT_QUALITY, FALLBACK_QUALITY, 45)

    /**
     * Out-of-range attempts are clamped, so attempt 5 gives 45 and attempt -1 gives 80.
     */
    fun qualityFor(attempt: Int): Int = qualityLadder[attempt.coerceIn(0, qualityLadder.lastIndex)]

    /**
     * Scale factor for downscaling to [maxLongEdge]. Returns 1.0 (no scaling)
     * when the longer edge is already within the limit.
     */
    fun scaleFor(width: Int, height: Int, maxLongEdge: Int): Float {
        val longEdge = maxOf(width, height)
        // Non-positive sizes return 1 so the division never divides by zero.
        if (longEdge <= maxLongEdge || longEdge <= 0) return 1f
        // E.g. 4000x3000 with maxLongEdge 1000 gives 0.25.
        return maxLongEdge.toFloat() / longEdge.toFloat()
    }

    /** Accepts the snapshot only when it is non-empty and within the size cap. */
    fun isAcceptable(sizeBytes: Int, maxBytes: Int = MAX_BYTES): Boolean =
        sizeBytes in 1..maxBytes
}
