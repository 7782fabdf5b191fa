package ai.openclaw.companion.face

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The face's screen-facing brain: state, presence flags, and the per-frame [advance] that
 * turns all of it (plus the [FaceFrameDriver] blink/speak clocks) into a
 * [FaceRenderer.Camera]. Owns raw [targetGazeX]/[targetGazeY] plus [lastFrameMs] and the
 * eased/decayed gaze values, and the [tapLookUntilMs]/[tapWinkUntilMs] held-gaze / forced-
 * wink timestamps set by [reactToTap].
 */
class FaceController(val driver: FaceFrameDriver = FaceFrameDriver()) {
    // --- face state ----------------------------------------------------------------------
    // Compose-observable face state, read each frame by [advance].
    var emotion by mutableStateOf(EmotionState.NEUTRAL)
    var mood by mutableStateOf(Mood.CONTENT)
    var isListening by mutableStateOf(false)
    var isSpeaking by mutableStateOf(false)
    var isThinking by mutableStateOf(false)
    var blind by mutableStateOf(false)

    /**
     * Ambient-light level passed to the renderer each frame by [advance]. A plain volatile
     * float, not Compose state.
     */
    @Volatile var ambientLight = AmbientLight.NEUTRAL

    // Where the pupils should point horizontally; [advance] eases the renderer's actual gaze
    // toward it every frame while [gazeAvailable] is set.
    @Volatile var targetGazeX = 0f

    // Vertical gaze target, eased the same way as [targetGazeX].
    @Volatile var targetGazeY = 0f

    // Whether a gaze target is being supplied; when false the eased gaze fades out and
    // recenters.
    @Volatile var gazeAvailable = false
    private var gazeX = 0f
    private var gazeY = 0f

    // Blend weight toward the supplied gaze: eases to 1 while a gaze is available, back to 0
    // over [GAZE_FADE_MS] once it is lost — see [advanceGaze].
    private var gazeAmount = 0f
    private var lastFrameMs = 0L

    // Tap reaction: [advance] forces a wink and holds a brief look to one side ([tapLookX]),
    // alternating sides on each tap.
    private var tapLookUntilMs = 0L
    private var tapWinkUntilMs = 0L
    private var tapLookX = -0.65f

    /**
     * Reacts to a tap: forces a wink for 260ms and holds the gaze off-center for 700ms,
     * switching to the other side on each tap.
     */
    fun reactToTap(nowMs: Long) {
        // The wink lasts 260ms, well inside the 700ms look, so the eyes stay turned for a while
        // after the wink ends.
        tapWinkUntilMs = nowMs + 260L
        tapLookUntilMs = nowMs + 700L
        // Sides flip before use, so with the field starting at -0.65 the first tap looks to +0.65.
        tapLookX = if (tapLookX > 0) -0.65f else 0.65f
    }

    /**
     * Builds this frame's camera: ticks the driver's blink clock (mutating its blink state as
     * a side effect), resolves the effective emotion — the speaking, thinking and listening
     * flags win over [emotion] in that order — eases the gaze, and applies the tap reaction,
     * blindness and ambient light.
     */
    internal fun advance(nowMs: Long): FaceRenderer.Camera {
        // The blink is ticked before the camera is built and passed in explicitly, so this frame
        // renders the blink state just updated.
        val blink = driver.tickBlink(nowMs, mood)
        val effective = when {
            isSpeaking -> EmotionState.SPEAKING
            isThinking -> EmotionState.THINKING
            isListening -> EmotionState.LISTENING
            else -> emotion
        }
        advanceGaze(nowMs)
        val tapping = nowMs < tapLookUntilMs
        // speakingFallback keeps its default, so the driver can still upgrade a thinking,
        // listening or plain emotion to SPEAKING while its speaking face is wanted.
        return driver.camera(effective, mood, nowMs, blinkAtMs = blink).copy(
            blind = blind,
            // While a tap-look is being held the eyes follow the tap; otherwise the supplied
            // gaze (eased just above) drives the renderer's pupil offset.
            winkEye = if (nowMs < tapWinkUntilMs) 0 else null,
            gazeX = if (tapping) tapLookX else if (gazeAvailable) this.gazeX else null,
            gazeY = when {
                // A held tap-look overrides any supplied gaze, and gazeAmount is forced to 1
                // below.
                tapping -> 0.12f
                gazeAvailable -> this.gazeY
                else -> null
            },
            gazeAmount = if (tapping) 1f else this.gazeAmount,
            ambientLight = ambientLight,
        )
    }

    /**
     * Eases the live gaze toward its target with time constant [GAZE_TIME_CONSTANT_MS] while a
     * gaze is available; otherwise fades [gazeAmount] out over [GAZE_FADE_MS] and recenters.
     * The frame delta is clamped to 0..100ms.
     */
    private fun advanceGaze(nowMs: Long) {
        // A zero lastFrameMs means no frame has run yet, so the first step assumes a 16ms frame.
        // The clamp turns a backwards clock into a zero step and caps a stalled frame at 100ms.
        val dtMs =
            if (lastFrameMs == 0L) 16f else (nowMs - lastFrameMs).coerceIn(0L, 100L).toFloat()
        lastFrameMs = nowMs
        if (gazeAvailable) {
            // Example: a 16ms frame gives k = 16/90 ≈ 0.18, closing about 18% of the remaining
            // distance; a capped 100ms frame gives k = 1 and snaps straight to the target.
            val k = (dtMs / GAZE_TIME_CONSTANT_MS).coerceIn(0f, 1f)
            gazeX += (targetGazeX - gazeX) * k
            gazeY += (targetGazeY - gazeY) * k
            // Engagement fades in over the same time constant as the pursuit.
            gazeAmount += (1f - gazeAmount) * k
        } else {
            // Each frame removes a fraction of what remains, so the fade is exponential. At 16ms
            // about 6% (16/260) goes per frame, and it does not reach 0 at exactly 260ms.
            gazeAmount += (0f - gazeAmount) * (dtMs / GAZE_FADE_MS).coerceIn(0f, 1f)
            // Recentering at once means a regained gaze eases out from the center. While no gaze
            // is available, advance passes null instead of these values.
            gazeX = 0f
            gazeY = 0f
        }
    }

    companion object {
        /** Fade-out time of the gaze once it is no longer available. */
        const val GAZE_FADE_MS = 260f

        /** Time constant of the gaze easing toward its target. */
        const val GAZE_TIME_CONSTANT_MS = 90f
    }
}
