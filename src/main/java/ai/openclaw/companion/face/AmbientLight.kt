package ai.openclaw.companion.face

import kotlin.math.log10

/**
 * Ambient-light → face-effect normalization.
 *
 * The light sensor reports illuminance in lux with a huge dynamic range.
 * We collapse this into a single [0, 1] "backlight" scalar via log10(1+lux)
 * because that matches how the eye perceives brightness.
 */
object AmbientLight {
    /**
     * Neutral backlight value used when the source is disabled or when the
     * lux reading is unavailable.
     */
    const val NEUTRAL: Float = 0.73f

    /**
     * Map an illuminance in lux to a backlight scalar in [0, 1].
     *
     * The formula is `log10(1 + lux) / 3.2`, so readings of roughly
     * 1 600 lux and above saturate at 1.0.
     *
     * Clamps to [0, 1].
     */
    fun normalize(lux: Float): Float {
        // Any non-finite or non-positive input (sensor warm-up glitches)
        // collapses to the dimmest bucket to avoid propagating NaN.
        val safe = if (lux.isFinite() && lux > 0f) lux else 0f
        // safe is never negative, so the result is at least 0; e.g. 100 lux gives log10(101) ≈
        // 2.0, divided by 3.2 ≈ 0.63.
        val scaled = log10(safe + 1f) / 3.2f
        // Only the upper cap matters: above about 1 584 lux the quotient exceeds 1.
        return scaled.coerceIn(0f, 1f)
    }
}
