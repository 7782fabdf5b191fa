package ai.openclaw.companion.camera

/**
 * Turns a raw [FaceEngine] + raw sensor-frame detections into the stable,
 * upright-space [FaceDetectionResult] the whole presence subsystem consumes.
 *
 * All geometry lives here so overlay, mapper, and gaze never touch raw
 * coordinates. Responsibilities, in order:
 *  1. take the engine detections,
 *  2. map each box into upright *display* space via [ImageTransform] (mirror is
 *     applied NOW so everything downstream is already selfie-correct),
 *  3. rank faces and apply [FaceRanking] + hysteresis to pick a stable primary,
 *  4. temporally smooth the primary's box (EMA),
 *  5. hold the last face for a short grace so gaze glides over blinks.
 */
class FaceDetector(
    private val engine: FaceEngine,
    /** Front camera is mirrored for selfie coherence. */
    private val mirror: Boolean = true,
    /** EMA factor for box smoothing; 0 = frozen, 1 = raw. */
    private val smoothingAlpha: Float = 0.35f,
    /** How long to keep the last face alive when detection briefly drops out. */
    private val lostGraceMs: Long = 400L,
    private val maxFaces: Int = 5,
) {
    private var smoothed: Box? = null
    private var lastPrimaryTrackingId: Int? = null
    /**
     * Long.MIN_VALUE means "never seen". It is checked before subtracting, because now -
     * Long.MIN_VALUE would overflow.
     */
    private var lastSeenAtMs: Long = Long.MIN_VALUE
    private var lastResult: FaceDetectionResult = FaceDetectionResult.empty()

    /** Latest smoothed result (also renewed by the grace period). */
    val latest: FaceDetectionResult get() = lastResult

    /**
     * Run one detection pass and return the smoothed, upright result.
     * The engine is only consulted when the upright frame size is valid.
     *
     * @param rotationDegrees sensor->upright rotation passed to the engine and the transform.
     * @param frameWidth upright frame width (for mirroring + gaze normalization).
     * @param frameHeight upright frame height.
     */
    fun detect(luma: LumaFrame, rotationDegrees: Int, frameWidth: Int, frameHeight: Int): FaceDetectionResult {
        // The engine is skipped for a non-positive frame size, so ranked is empty and the pass
        // falls into the grace/empty branch below.
        val ranked = if (frameWidth > 0 && frameHeight > 0) {
            val raw = engine.detect(luma, rotationDegrees)
                .map { face ->
                    val upright = ImageTransform.transform(
                        face.bounds,
                        luma.width,
                        luma.height,
                        rotationDegrees,
                        mirror,
                        frameWidth.toFloat(),
                        frameHeight.toFloat(),
                    )
                    face.copy(bounds = upright)
                }
            // The maxFaces cap keeps the first faces in engine order before any scoring, so
            // ranking only ever sees those.
            FaceRanking.rank(raw.take(maxFaces), frameWidth.toFloat(), frameHeight.toFloat())
        } else {
            emptyList()
        }

        val now = luma.timestampMs
        val result = if (ranked.isEmpty()) {
            // Hold the last face briefly so gaze glides over blinks/occlusion.
            if (lastSeenAtMs != Long.MIN_VALUE && now - lastSeenAtMs <= lostGraceMs) {
                // Replays the previous faces and frame size with only the timestamp moved.
                // Smoothing state and lastSeenAtMs stay untouched, so grace is measured from the
                // last real sighting.
                lastResult.copy(timestampMs = now)
            } else {
                smoothed = null
                lastPrimaryTrackingId = null
                // Smoothing and the lock are dropped, so the next face starts from its raw box.
                // The current frame size is still reported.
                FaceDetectionResult.empty(now).copy(frameWidth = frameWidth, frameHeight = frameHeight)
            }
        } else {
            val primary = FaceRanking.chooseTarget(
                ranked, lastPrimaryTrackingId, frameWidth.toFloat(), frameHeight.toFloat(),
            ) ?: ranked.first()
            // The first sighting takes raw bounds. After that it is an EMA, e.g. alpha 0.35, prev
            // left 100, new left 200 -> 135.
            val blended = smoothed?.let { blend(it, primary.bounds) } ?: primary.bounds
            smoothed = blended
            // A null trackingId here disables hysteresis on the next pass.
            lastPrimaryTrackingId = primary.trackingId
            lastSeenAtMs = now
            // The primary leads the list, since primary and gaze read its first face, and it
            // alone carries the smoothed box; the other faces keep their own boxes.
            val withSmoothed = listOf(primary.copy(bounds = blended)) + ranked.filter { it !== primary }
            FaceDetectionResult(withSmoothed, frameWidth, frameHeight, now)
        }
        lastResult = result
        return result
    }

    /** True if a face was seen recently enough to treat as present (grace-aware). */
    fun hasFace(nowMs: Long): Boolean =
        lastResult.hasFaces && nowMs - lastSeenAtMs <= lostGraceMs

    /**
     * Returns to constructed state. The MIN_VALUE sentinel disables grace until a face is seen
     * again.
     */
    fun reset() {
        smoothed = null
        lastPrimaryTrackingId = null
        lastSeenAtMs = Long.MIN_VALUE
        lastResult = FaceDetectionResult.empty()
    }

    fun close() = engine.close()

    private fun blend(prev: Box, next: Box): Box {
        // The clamp keeps the blend between the two boxes: 0 holds the previous box, 1 snaps to
        // the new one.
        val a = smoothingAlpha.coerceIn(0f, 1f)
        return Box(
            left = lerp(a, prev.left, next.left),
            top = lerp(a, prev.top, next.top),
            right = lerp(a, prev.right, next.right),
            bottom = lerp(a, prev.bottom, next.bottom),
        )
    }

    private fun lerp(a: Float, p: Float, n: Float) = p + a * (n - p)
}
