package ai.openclaw.companion.face

/**
 * A face colour, kept as a packed ARGB [Long] until draw time ([FaceRenderer] turns it into an
 * `android.graphics` int). Channels read as floats in 0..1.
 */
@JvmInline
value class FaceColor(val argbValue: Long) {
    val alpha: Float get() = channel(24)
    val red: Float get() = channel(16)
    val green: Float get() = channel(8)
    val blue: Float get() = channel(0)

    /** The same colour with [alpha] (0..1) in place of its own. */
    fun copyWith(alpha: Float): FaceColor = of(alpha, red, green, blue)

    /** Moves every channel, alpha included, the fraction [t] (0..1) of the way toward [other]. */
    fun blendTo(other: FaceColor, t: Float): FaceColor {
        val k = t.coerceIn(0f, 1f)
        return of(
            alpha + (other.alpha - alpha) * k,
            red + (other.red - red) * k,
            green + (other.green - green) * k,
            blue + (other.blue - blue) * k,
        )
    }

    /** Darker by [factor] (0..1): the colour channels are multiplied, alpha stays. */
    fun dim(factor: Float): FaceColor = brighten(factor)

    /** The colour channels multiplied by [gain] and capped at full; alpha stays. A gain below 1 darkens. */
    fun brighten(gain: Float): FaceColor = of(alpha, red * gain, green * gain, blue * gain)

    private fun channel(shift: Int): Float = ((argbValue shr shift) and 0xFF).toFloat() / 255f

    companion object {
        fun fromArgb(argb: Long): FaceColor = FaceColor(argb and 0xFFFF_FFFFL)

        private fun of(a: Float, r: Float, g: Float, b: Float): FaceColor {
            fun byte(v: Float): Long = (v.coerceIn(0f, 1f) * 255f + 0.5f).toLong()
            return FaceColor((byte(a) shl 24) or (byte(r) shl 16) or (byte(g) shl 8) or byte(b))
        }
    }
}
