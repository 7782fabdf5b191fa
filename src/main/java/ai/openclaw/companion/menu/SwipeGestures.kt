package ai.openclaw.companion.menu

/**
 * Pure swipe-gesture classification.
 *
 * Only vertical swipes are recognised: up or down. A drag that moves more
 * than [MAX_SLOPE] on its horizontal axis relative to the vertical is ignored.
 */
object SwipeGestures {

    /**
     * None is returned for drags that are too short or too horizontal.
     */
    enum class Direction { Up, Down, None }

    /**
     * Minimum drag distance to register a swipe.
     */
    const val DEFAULT_THRESHOLD_DP = 64f

    /**
     * Maximum permitted ratio of |dx / dy| before we consider the drag to be
     * more horizontal than vertical.
     */
    const val MAX_SLOPE = 0.8f

    /**
     * Classify a drag using vertical-axis-only logic.
     *
     * @param dragY vertical delta in pixels. Negative = swipe up, positive = swipe down.
     * @param dragX horizontal delta in pixels (used only for slop check).
     * @param thresholdPx minimum |dragY| for a direction to be returned.
     */
    fun classify(
        dragY: Float,
        dragX: Float = 0f,
        thresholdPx: Float = 200f,
    ): Direction {
        // A drag of exactly thresholdPx still counts. With the defaults, dragY -250 and dragX 150
        // gives Up because 150 ≤ 250 × 0.8 = 200, while dragX 210 gives None.
        if (kotlin.math.abs(dragY) < thresholdPx) return Direction.None
        // Reject diagonal-ish drags.
        if (kotlin.math.abs(dragX) > kotlin.math.abs(dragY) * MAX_SLOPE) return Direction.None
        return if (dragY < 0f) Direction.Up else Direction.Down
    }
}
