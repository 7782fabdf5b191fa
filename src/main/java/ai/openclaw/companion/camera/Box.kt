/*
 * Holds an axis-aligned rectangle by its four edges and derives its size, center and area from
 * them on each access.
 */
package ai.openclaw.companion.camera

/** Ein achsenparalleles Rechteck. */
data class Box(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
    /**
     * A negative width or height counts as zero, so an inverted box such as left 5, right 3 has
     * area 0.
     */
    val area: Float get() = maxOf(0f, width) * maxOf(0f, height)
}
