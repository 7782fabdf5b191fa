package ai.openclaw.companion.camera

import kotlin.math.hypot
import kotlin.math.max

/**
 * Deterministic primary-face selection with hysteresis (soft gaze lock).
 *
 * Ranking weights bigger and more central faces higher so casual passers-by or a
 * face in the background do not steal gaze:
 * score = area + (1 - normalizedCentreDistance) * CENTRE_WEIGHT * CENTRE_REFERENCE_AREA.
 *
 * To stop primary flapping when two faces have similar scores, the previous
 * primary is KEPT as long as its area is at least [HYSTERESIS] times the area of
 * the best-ranked face.
 *
 * Pure and side-effect free.
 */
object FaceRanking {

    /** Weight of centring vs raw size in the ranking score. */
    const val CENTRE_WEIGHT = 0.25f

    /** Centring bonus scale (px²), so centring acts like extra area. */
    const val CENTRE_REFERENCE_AREA = 40_000f // ~200x200 px face

    /**
     * The previous primary stays primary while its area is at least this fraction
     * of the best-ranked face's area.
     */
    const val HYSTERESIS = 0.7f

    /**
     * Centring bonus in area units: full [CENTRE_WEIGHT] * [CENTRE_REFERENCE_AREA] at
     * ([cx], [cy]), falling to 0 at [maxDistance] or beyond.
     */
    fun centreBonus(face: DetectedFace, cx: Float, cy: Float, maxDistance: Float): Float {
        val dx = face.bounds.centerX - cx
        val dy = face.bounds.centerY - cy
        val dist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // A face at the frame centre gets 0.25 * 40000 = 10000 px² of bonus. Halfway to a corner
        // it gets 5000, and at the corner 0.
        return (1f - (dist / maxDistance).coerceIn(0f, 1f)) * CENTRE_WEIGHT * CENTRE_REFERENCE_AREA
    }

    /** Sort faces best-first. Stable and deterministic (ties broken by id). */
    fun rank(faces: List<DetectedFace>, frameWidth: Float, frameHeight: Float): List<DetectedFace> {
        // Empty and single-face lists come back unchanged.
        if (faces.size < 2) return faces
        val cx = frameWidth / 2f
        val cy = frameHeight / 2f
        // The floor of 1 avoids dividing by zero for a 0x0 frame.
        val maxDistance = max(1f, hypot(cx.toDouble(), cy.toDouble()).toFloat())
        // Equal scores fall back to id, so the order does not depend on input order.
        return faces.sortedWith(
            compareByDescending<DetectedFace> { it.bounds.area + centreBonus(it, cx, cy, maxDistance) }
                .thenBy { it.id },
        )
    }

    /**
     * Choose the primary face, honoring hysteresis against [previousTrackingId].
     * Returns null only when [faces] is empty.
     */
    fun chooseTarget(
        faces: List<DetectedFace>,
        previousTrackingId: Int?,
        frameWidth: Float,
        frameHeight: Float,
    ): DetectedFace? {
        // Ranks again, so callers may pass an unsorted list.
        val ranked = rank(faces, frameWidth, frameHeight)
        val best = ranked.firstOrNull() ?: return null
        if (previousTrackingId == null) return best
        // An incumbent missing from this pass yields best. Hysteresis compares raw area only, not
        // the centre bonus. For example, with best at 10000 px², an incumbent of 7000 stays and
        // 6999 loses.
        val previous = ranked.firstOrNull { it.trackingId == previousTrackingId } ?: return best
        // Keep the incumbent unless the best face clearly dominates it.
        return if (previous.bounds.area >= best.bounds.area * HYSTERESIS) previous else best
    }
}
