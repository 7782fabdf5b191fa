package ai.openclaw.companion.camera

import kotlin.math.abs
import kotlin.math.min

/**
 * Maps detected face geometry to a normalized gaze target for the eye overlay.
 *
 * Two properties are guaranteed by construction:
 *  1. **No face => CENTER.** The eyes rest neutral when nobody is there.
 *  2. **Out-of-bounds is impossible.** Both axes are clamped to `[-1, 1]` and the
 *     proximity to `[0, 1]`, so the pupil can never leave the eye white.
 *
 * A small move-vs-hold dead zone in the centre stops the pupil jittering for a face
 * sitting near the middle.
 */
object GazeMapper {

    /** Fraction of center treated as "hold steady" (no perceptible movement). */
    const val DEAD_ZONE = 0.15f

    /** Deflection ratio at which the pupil is considered fully at the board edge. */
    const val FULL_DEFLECTION = 0.4f

    /**
     * @param face bounding box in frame space, or null when no face is present.
     * @param frameWidth valid frame width (0 => CENTER, no division by zero).
     * @param frameHeight valid frame height.
     */
    fun gazeFor(face: Box?, frameWidth: Float, frameHeight: Float, deadZone: Float = DEAD_ZONE): GazeTarget {
        // A missing face or a non-positive size returns CENTER before any division by halfW or
        // halfH.
        if (face == null || frameWidth <= 0f || frameHeight <= 0f) return GazeTarget.CENTER
        val halfW = frameWidth / 2f
        val halfH = frameHeight / 2f
        // Normalize the face centre around the frame centre into [-1, 1].
        val normX = (face.centerX - halfW) / halfW
        // A box centred outside the frame gives values beyond ±1. applyDeadZone clamps them.
        val normY = (face.centerY - halfH) / halfH
        // Face size relative to the frame: bigger face reads as nearer.
        val prox = ((min(face.width, face.height)) / min(frameWidth, frameHeight)).coerceIn(0f, 1f)
        return GazeTarget(
            lookX = applyDeadZone(normX, deadZone),
            lookY = applyDeadZone(normY, deadZone),
            proximity = prox,
        )
    }

    /**
     * Center dead zone: deflections at or inside [deadZone] collapse to 0 (hold
     * steady). Outside it, the value is rescaled so motion ramps in from zero with
     * no discontinuity at the boundary (no jump when the face crosses the zone).
     */
    fun applyDeadZone(value: Float, deadZone: Float = DEAD_ZONE): Float {
        val mag = abs(value)
        // The cap at 0.95 keeps zone below 1, so values at the ±1 extremes still leave the zone.
        val zone = deadZone.coerceIn(0f, 0.95f)
        if (mag <= zone) return 0f
        // With zone 0.15, an input of 0.275 gives 0.125 / 0.25 = 0.5, and 0.4 or more saturates at
        // 1. A zone at or above 0.4 would make the denominator non-positive, so 0.01 keeps it
        // positive.
        val scaled = (mag - zone) / (FULL_DEFLECTION - zone).coerceAtLeast(0.01f)
        val signed = if (value < 0f) -scaled else scaled
        return signed.coerceIn(-1f, 1f)
    }

    /** True while a value sits in the dead zone (i.e. the pupil should hold). */
    fun isDeadZone(value: Float, deadZone: Float = DEAD_ZONE): Boolean = abs(value) <= deadZone
}
