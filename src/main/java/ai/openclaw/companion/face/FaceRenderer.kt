/*
 * Turns timed animation inputs into a drawn face in two stages. compose works out which emotion
 * wins from the Camera's timers, then derives breathing scale, head motion, eye and mouth geometry
 * and colours into a Scene of plain values. drawFace paints a Scene onto a Canvas. Horizontal
 * sizes follow the canvas width, vertical placements follow its height, and the breathing scale
 * multiplies most of them. Every paint, path and gradient is created inside the draw call, so a
 * Scene can be drawn more than once. Drawing order matters: the background is cleared to opaque
 * black first, because lids and masks are painted black over the eyes rather than erased.
 */
package ai.openclaw.companion.face

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Renders the companion face.
 *
 * [compose] is PURE: it returns a [Scene] (a plain scalar snapshot built from a [Camera]).
 * [drawFace] draws a [Scene] with `android.graphics`.
 *
 * Colors are deferred [FaceColor] (ARGB Long) resolved at draw time.
 */
class FaceRenderer {

    // ─────────── Data types ───────────

    data class EyeSpec(
        val centerX: Float,
        val centerY: Float,
        val radius: Float,
        val shape: EyeShape,
        val color: FaceColor,
        val glow: GlowSpec?,
        val lidOpen: Float,
        val lidAngle: Float,
        val lookX: Float,
        val lookY: Float,
        val highlightRadius: Float,
        val index: Int
    )

    /**
     * Colors and stops are paired index by index, so both lists must have the same length when
     * handed to RadialGradient; stops run from 0 at the eye centre to 1 at radius.
     */
    data class GlowSpec(
        val radius: Float,
        val colors: List<FaceColor>,
        val stops: List<Float>
    )

    /**
     * Geometry is in canvas pixels. The centre and baseline already include the head-tilt move,
     * and rotationDeg is the only turn applied to the shape itself; curve and openAmount are read
     * only by some MouthType branches in drawMouth.
     */
    data class MouthSpec(
        val centerX: Float,
        val baselineY: Float,
        val width: Float,
        val type: MouthType,
        val color: FaceColor,
        val curve: Float,
        val openAmount: Float,
        val rotationDeg: Float,
        val strokeWidth: Float
    )

    /**
     * Snapshot of one composed frame. Identical [Camera] inputs at the same size give
     * identical data.
     */
    data class Scene(
        val emotion: EmotionState,
        val mood: Mood,
        val width: Float,
        val height: Float,
        /** Global composite breath scale. */
        val scale: Float,
        /** Whole-face rotation in degrees. */
        val headTiltDeg: Float,
        /** Vertical head bob/hop offset, as a fraction of [height] (px = headOffsetY*height). */
        val headOffsetY: Float,
        /** Face nominal width: faceWidth = 0.60*width*scale. */
        val faceWidth: Float,
        val faceCenterX: Float,
        val faceCenterY: Float,
        /** 2 entries (index 0 = left eye, 1 = right eye). */
        val eyes: List<EyeSpec>,
        /** Mouth to draw, or null for none. */
        val mouth: MouthSpec?
    )

    /**
     * Animation inputs: emotion, mood, clock, transient reaction timers and gaze.
     */
    data class Camera(
        val emotion: EmotionState,
        val mood: Mood = Mood.CONTENT,
        val timeMs: Long = 0L,
        val speakAtMs: Long? = null,
        val spokenUntilMs: Long? = null,
        val speakingSinceMs: Long? = null,
        val blinkAtMs: Long? = null,
        val reactionStartMs: Long? = null,
        val hesitationStartMs: Long? = null,
        val hesitationAlternate: EmotionState = EmotionState.THINKING,
        val startleStartMs: Long? = null,
        val wakingStartMs: Long? = null,
        val scaleOverride: Float? = null,
        val blind: Boolean = false,
        val winkEye: Int? = null,
        val gazeX: Float? = null,
        val gazeY: Float? = null,
        val gazeAmount: Float = 1f,
        val ambientLight: Float = AmbientLight.NEUTRAL
    )

    // ─────────── compose() — pure scene builder ───────────

    /** Build the [Scene] for [width] x [height] + [camera]. Pure: identical inputs ⇒ identical output. */
    fun compose(width: Float, height: Float, camera: Camera): Scene {
        // Every timer below is compared against this one clock, so the result depends only on
        // timeMs and the stored start times.
        val t = camera.timeMs
        val baseEmotion = camera.emotion
        // emotion starts as the requested one and may be replaced by each timed override below,
        // while baseEmotion keeps the original for the hesitation plan.
        var emotion = baseEmotion
        val mood = camera.mood

        // Emotion overrides; later overrides win. Waking never replaces SPEAKING.
        if (emotion != EmotionState.SPEAKING) {
            // Each plan is queried with the time elapsed since its start; a null result leaves the
            // previously chosen emotion in place.
            camera.wakingStartMs?.let { s -> FaceAnimations.planEmotionAt(FaceAnimations.wakingPlan(), t - s)?.let { emotion = it } }
        }
        camera.reactionStartMs?.let { s -> FaceAnimations.planEmotionAt(FaceAnimations.doubleReactionPlan(), t - s)?.let { emotion = it } }
        // Hesitation is built from baseEmotion and hesitationAlternate, not from whatever waking
        // or a reaction chose just above.
        camera.hesitationStartMs?.let { s ->
            FaceAnimations.planEmotionAt(FaceAnimations.hesitationPlan(baseEmotion, camera.hesitationAlternate, 4), t - s)?.let { emotion = it }
        }
        // Afterglow is checked after the reaction and hesitation plans, so it overrides them, but
        // before startle, so a startle still wins.
        if (emotion != EmotionState.SPEAKING &&
            FaceAnimations.afterglowActive(t, camera.spokenUntilMs, camera.speakingSinceMs)
        ) {
            emotion = EmotionState.SPEAKING
        }
        // Startle is applied last and therefore overrides every earlier choice, SPEAKING included.
        camera.startleStartMs?.let { s -> FaceAnimations.planEmotionAt(FaceAnimations.startlePlan(), t - s)?.let { emotion = it } }

        // Breathing and every later lookup use the resolved emotion, so an override changes motion
        // and colour as well as shapes.
        val breatheAmp = FaceAnimations.breatheAmplitude(emotion, mood)
        // A scaleOverride freezes the breath: breatheScale is not called at all, and every size
        // below scales by the fixed value.
        val scale = camera.scaleOverride ?: FaceAnimations.breatheScale(t, mood, breatheAmp)
        var headTilt = emotion.headTiltDeg
        // Vertical motion combined (bob + hop + startle recoil) as a height fraction.
        var headOffsetYFrac = FaceAnimations.headBobOffset(emotion, t, mood) +
            FaceAnimations.happyHop(emotion, t, mood) +
            FaceAnimations.surpriseRecoil(emotion, t, mood)
        // The curious sway is added on top of the emotion's static tilt rather than replacing it.
        if (emotion == EmotionState.CURIOUS) headTilt += FaceAnimations.curiousTilt(emotion, t, mood)

        val faceCenterX = width / 2f
        // headOffsetYFrac is a fraction of height: 0.02 on an 800 px canvas moves the face centre
        // from 400 to 416.
        val faceCenterY = (height / 2f) + headOffsetYFrac * height

        // Worked sizes at width 1000, height 800 and scale 1 give faceWidth 600 and eyeRadius 87.
        // eyeSeparation is 250 + 174 = 424 between centres, so the eyes sit at x 288 and 712
        // before tilt and clamping, and eyeCenterY is 64 px above the face centre.
        val faceWidth = FACE_WIDTH_FRACTION * width * scale
        val eyeRadius = faceWidth * EYE_RADIUS_FRACTION
        // The edge-to-edge gap is EYE_GAP_FRACTION of the width, and adding one diameter turns it
        // into a centre-to-centre distance.
        val eyeSeparation = width * EYE_GAP_FRACTION * scale + (2f * eyeRadius)
        val eyeCenterY = faceCenterY + ((EYE_CENTER_Y_FRACTION - 0.5f) * height * scale)

        // These three gains are multiplied into the eye colour and glow alpha below.
        // blinkLidScalar is 1, fully open, when no blink is scheduled.
        val anticipation = FaceAnimations.anticipationGain(t, camera.speakAtMs)
        val lightGain = FaceAnimations.ambientGain(camera.ambientLight)
        val blinkLidScalar = if (camera.blinkAtMs != null) FaceAnimations.blinkLid(t, camera.blinkAtMs) else 1f

        // Shared look offsets (ANNOYED roll / THINKING gaze / SLEEPING twitch /
        // LISTENING forward). Per-eye offsets are applied inside eyeFor().
        var lookBaseX = 0f
        var lookBaseY = 0f
        // At most one base look source applies per emotion. LISTENING moves the gaze slightly
        // upward, because negative y is up on the canvas.
        when (emotion) {
            EmotionState.THINKING -> { val g = FaceAnimations.thinkingGaze(emotion, t, mood); lookBaseX = g.first; lookBaseY = g.second }
            EmotionState.ANNOYED -> { val r = FaceAnimations.eyeRollOffset(emotion, t, mood); lookBaseX = r.first; lookBaseY = r.second }
            EmotionState.SLEEPING -> lookBaseX = FaceAnimations.remTwitch(emotion, t, mood)
            EmotionState.LISTENING -> lookBaseY = -0.08f
            else -> {}
        }
        // A gaze on either axis blends both axes, and a missing axis counts as 0. Setting only
        // gazeX also pulls Y toward centre. Example: lookBaseX 0.5, gazeX -1, mix 0.25 gives 0.5*0.75 -
        // 0.25 = 0.125.
        if (camera.gazeX != null || camera.gazeY != null) {
            // gazeAmount is clamped into 0..1. At 1 the emotion's own look is discarded entirely,
            // and at 0 an explicit gaze has no effect.
            val mix = camera.gazeAmount.coerceIn(0f, 1f)
            lookBaseX = lookBaseX * (1f - mix) + (camera.gazeX ?: 0f).coerceIn(-1f, 1f) * mix
            lookBaseY = lookBaseY * (1f - mix) + (camera.gazeY ?: 0f).coerceIn(-1f, 1f) * mix
        }

        // LISTENING pulse brightness + ambient light gain, pre-resolved.
        val eyeColor = FaceAnimations.eyeColor(emotion, mood)
        // listenGain is exactly 1 outside LISTENING, and 1.1 at a pulse value of 1.
        val listenPulse = if (emotion == EmotionState.LISTENING) FaceAnimations.listeningPulse(t) else 0f
        val listenGain = 1f + 0.10f * listenPulse
        // The eye colour is brightened by the product of the anticipation, listening and ambient
        // gains. The mouth reuses this colour, so it brightens along with the eyes.
        val eyeColorFinal = eyeColor.brighten(anticipation * listenGain * lightGain)
        // glowCurrentRadiusMul only limits how much room is kept for the glow when eyes are
        // clamped. glowIntensityFactor clamps the same value into 0.7..1.05 and serves as an extra
        // alpha multiplier for the glow.
        val glowCurrentRadiusMul = FaceAnimations.glowScale(emotion, mood) * listenGain
        val glowAlphaMul = FaceAnimations.glowAlpha(emotion, mood) * anticipation * lightGain
        val glowIntensityFactor = glowCurrentRadiusMul.coerceIn(0.7f, 1.05f)

        // Both eyes receive the same shared values. Inside eyeFor, only index decides the side,
        // the wink, the lid slant and the lip-sync phase.
        val leftEye = eyeFor(
            index = 0, eyeRadius, emotion, blinkLidScalar, lookBaseX, lookBaseY, t, mood, camera,
            faceCenterX, eyeSeparation, eyeCenterY, faceCenterY, headTilt,
            height, width, glowCurrentRadiusMul, eyeColorFinal, glowAlphaMul, glowIntensityFactor
        )
        val rightEye = eyeFor(
            index = 1, eyeRadius, emotion, blinkLidScalar, lookBaseX, lookBaseY, t, mood, camera,
            faceCenterX, eyeSeparation, eyeCenterY, faceCenterY, headTilt,
            height, width, glowCurrentRadiusMul, eyeColorFinal, glowAlphaMul, glowIntensityFactor
        )

        // The mouth baseline sits (MOUTH_Y_FRACTION - 0.5) of the scaled height below the face
        // centre, which is 160 px on an 800 px canvas at scale 1. It is then swung around the face
        // centre by the head tilt so it follows the eyes.
        val mouthBaselineY = faceCenterY + (MOUTH_Y_FRACTION - 0.5f) * height * scale
        val (mouthCenterX, mouthCenterY) = rotateAround(
            faceCenterX, mouthBaselineY, faceCenterX, faceCenterY, headTilt
        )
        // Mouth width is 0.26 of faceWidth and the stroke 0.018 of it: 156 px and 10.8 px at
        // faceWidth 600. Its colour is the eye colour at 92 percent of that colour's alpha.
        val mouth = MouthSpec(
            centerX = mouthCenterX,
            baselineY = mouthCenterY,
            width = MOUTH_WIDTH_FRACTION * faceWidth,
            type = mouthFor(emotion),
            color = eyeColorFinal.copyWith((eyeColorFinal.alpha * 0.92f).coerceIn(0f, 1f)),
            curve = mouthCurve(emotion),
            openAmount = mouthOpen(emotion, t, mood),
            rotationDeg = mouthRotation(emotion),
            strokeWidth = faceWidth * 0.018f
        )

        // headOffsetY is stored as the fraction, not in pixels; faceCenterY already includes it.
        return Scene(
            emotion = emotion,
            mood = mood,
            width = width,
            height = height,
            scale = scale,
            headTiltDeg = headTilt,
            headOffsetY = headOffsetYFrac,
            faceWidth = faceWidth,
            faceCenterX = faceCenterX,
            faceCenterY = faceCenterY,
            eyes = listOf(leftEye, rightEye),
            mouth = mouth
        )
    }

    /** Per-eye [EyeSpec] builder. */
    private fun eyeFor(
        index: Int,
        eyeRadius: Float,
        emotion: EmotionState,
        blinkLid: Float,
        lookBaseX: Float,
        lookBaseY: Float,
        t: Long,
        mood: Mood,
        camera: Camera,
        faceCenterX: Float,
        eyeSeparation: Float,
        eyeCenterY: Float,
        faceCenterY: Float,
        headTiltDeg: Float,
        height: Float,
        width: Float,
        glowMul: Float,
        eyeColor: FaceColor,
        glowAlphaMul: Float,
        glowFactor: Float
    ): EyeSpec {
        // side is -1 for index 0, which puts the left eye at smaller x, and +1 for every other
        // index.
        val side = if (index == 0) -1f else 1f
        // The radius starts from the shared size times the emotion's own eye scale, and the
        // branches below only adjust it further.
        var radius = eyeRadius * emotion.eyeScale
        var shape = shapeFor(emotion)
        var lid = blinkLid
        var lidAngle = 0f
        var lookX = lookBaseX
        var lookY = lookBaseY

        when (emotion) {
            EmotionState.ANNOYED -> {
                // min caps the lid at 0.48 open but still lets a blink close it further.
                lid = min(lid, 0.48f)
                // The opposite signs mirror the slant between the two eyes. drawHalfLidEye turns
                // lidAngle into a height difference between the ends of the lid.
                lidAngle = if (index == 0) 8f else -8f
            }
            EmotionState.TIRED -> {
                // The droop is added after the cap, so lid can exceed 0.45; the coerceIn further
                // down keeps it inside 0..1.
                lid = min(lid, 0.45f) + FaceAnimations.tiredLidDroop(emotion, t, mood)
                lidAngle = if (index == 0) 4f else -4f
            }
            EmotionState.LISTENING -> radius *= 1.0f
            EmotionState.SPEAKING -> {
                // The two eyes sample lip sync 37 ms apart (index times 37), so they do not pulse
                // in lockstep. A pulse of 1 grows the radius by 1.75 percent, and a pulse of 0
                // shrinks it by the same amount.
                val pulse = FaceAnimations.lipSyncOpen(t + index * 37L)
                radius *= 1f + (pulse - 0.5f) * 0.035f
            }
            else -> {}
        }

        // A wink closes only the eye whose index matches, so a winkEye other than 0 or 1 closes
        // neither.
        if (camera.winkEye != null && camera.winkEye == index) {
            shape = EyeShape.CLOSED_LINE
            lid = 0f
        }
        // Emotions flagged eyesClosed override any blink or wink state with a fully shut lid.
        lid = if (emotion.eyesClosed) 0f else lid.coerceIn(0f, 1f)

        if (emotion == EmotionState.SPEAKING || emotion == EmotionState.THINKING) {
            // pulseOfSpeaking is zero for THINKING, so only SPEAKING moves the pupils here. At a
            // positive pulse the signs push the left eye right and the right eye left.
            lookX += (if (index == 0) 1f else -1f) * 0.06f * pulseOfSpeaking(emotion, t)
        }

        // The eye is placed level with the face centre, then swung around that centre by the head
        // tilt, so both eyes keep their relative layout when the head turns.
        var localCenterX = faceCenterX + side * eyeSeparation / 2f
        val localCenterY = eyeCenterY
        val (rotatedX, rotatedY) = rotateAround(
            localCenterX, localCenterY, faceCenterX, faceCenterY, headTiltDeg
        )

        // Layout clamp: keep the eye and its glow on-canvas.
        val clampPad = 1.35f * radius + 0.04f * height
        // clampPad leaves room for 1.35 radii plus 4 percent of height: radius 87 on an 800 px
        // canvas gives 149.45, so x stays within 149.45..width-149.45. Clamping runs after
        // rotation, so a strong tilt near an edge can pull an eye inward and change the distance
        // between the eyes.
        localCenterX = rotatedX.coerceIn(clampPad, width - clampPad)
        // glowHalfH caps the room kept above the eye at 1.6 radii: with radius 87 and glowMul 1,
        // 1.9 * 87 = 165.3 is capped to 139.2. Below the eye, 1.2 radii are kept. The canvas must
        // be tall and wide enough for these pads, or coerceIn throws on an empty range.
        val glowHalfH = min(GLOW_RADIUS_FACTOR * radius * glowMul, radius * 1.6f)
        val pupilDownPad = 1.2f * radius
        val eyeYClamped = rotatedY.coerceIn(glowHalfH, height - pupilDownPad)

        // Closed and happy eyes get no radial glow here; drawHappyArc and drawClosedLine stroke
        // their own glow along the arc instead.
        val glow = if (shape == EyeShape.CLOSED_LINE || shape == EyeShape.HAPPY_ARC) null else {
            // An eye counts as warm when its red channel is at least its blue. Based on that test,
            // the glow hue is blended part of the way toward one of two fixed tints.
            val warm = eyeColor.red >= eyeColor.blue
            val glowHue = eyeColor.blendTo(
                if (warm) FaceColor.fromArgb(0xFFFFD98A) else FaceColor.fromArgb(0xFFBFD4FF),
                if (warm) 0.55f else 0.45f
            )
            // Alpha falls from 0.85 at the centre to 0 at the edge, scaled by glowAlphaMul and
            // glowFactor; at 0.8 and 1.0 the centre alpha is 0.68. The glow reaches 1.45 radii,
            // and drawFace checks for the zero alpha of the last colour before drawing it.
            GlowSpec(
                radius = 1.45f * radius,
                colors = listOf(
                    glowHue.copyWith((0.85f * glowAlphaMul * glowFactor).coerceIn(0f, 1f)),
                    glowHue.copyWith((0.72f * glowAlphaMul * glowFactor).coerceIn(0f, 1f)),
                    glowHue.copyWith((0.22f * glowAlphaMul * glowFactor).coerceIn(0f, 1f)),
                    glowHue.copyWith((0.05f * glowAlphaMul * glowFactor).coerceIn(0f, 1f)),
                    glowHue.copyWith(0f)
                ),
                stops = listOf(0f, 0.69f, 0.79f, 0.92f, 1f)
            )
        }

        // lookX and lookY are clamped here, so the combined gaze, roll and speaking offsets stay
        // within one pupil travel in either direction.
        return EyeSpec(
            centerX = localCenterX,
            centerY = eyeYClamped,
            radius = radius,
            shape = shape,
            color = eyeColor,
            glow = glow,
            lidOpen = lid,
            lidAngle = lidAngle,
            lookX = lookX.coerceIn(-1f, 1f),
            lookY = lookY.coerceIn(-1f, 1f),
            highlightRadius = radius * 0.22f,
            index = index
        )
    }

    /** Centered lip-sync pulse while SPEAKING, zero otherwise. */
    private fun pulseOfSpeaking(emotion: EmotionState, t: Long): Float =
        if (emotion == EmotionState.SPEAKING) FaceAnimations.lipSyncOpen(t) - 0.5f else 0f

    /**
     * Any emotion not listed draws a round eye, and a wink in eyeFor can still override this.
     */
    private fun shapeFor(emotion: EmotionState): EyeShape {
        return when (emotion) {
            EmotionState.ANNOYED, EmotionState.TIRED -> EyeShape.HALF_LID
            EmotionState.SLEEPING -> EyeShape.CLOSED_LINE
            EmotionState.HAPPY -> EyeShape.HAPPY_ARC
            else -> EyeShape.ROUND
        }
    }

    /**
     * The when has no else, so adding an EmotionState requires choosing a mouth here before the
     * code compiles.
     */
    private fun mouthFor(emotion: EmotionState): MouthType =
        when (emotion) {
            EmotionState.THINKING -> MouthType.OPEN_SLIGHT
            EmotionState.ANNOYED -> MouthType.FLAT_LINE
            EmotionState.SLEEPING -> MouthType.FLAT_LINE
            EmotionState.LISTENING -> MouthType.CLOSED
            EmotionState.TIRED -> MouthType.YAWN
            EmotionState.SPEAKING -> MouthType.LIP_SYNC
            EmotionState.HAPPY -> MouthType.SMILE
            EmotionState.NEUTRAL -> MouthType.LINE
            EmotionState.CURIOUS -> MouthType.SMALL_O
            EmotionState.SURPRISED -> MouthType.SMALL_O
        }

    /**
     * Only the line-type mouths in drawMouth read this value. A positive curve lifts the mouth
     * ends above the baseline, and a negative one lowers them.
     */
    private fun mouthCurve(emotion: EmotionState): Float =
        when (emotion) {
            EmotionState.ANNOYED -> -0.1f
            EmotionState.LISTENING -> 0.04f
            EmotionState.TIRED -> -0.35f
            EmotionState.HAPPY -> 0.85f
            EmotionState.NEUTRAL -> 0.12f
            else -> 0f
        }

    /**
     * These are degrees the mouth shape itself turns around its own centre, separate from the head
     * tilt.
     */
    private fun mouthRotation(emotion: EmotionState): Float =
        when (emotion) {
            EmotionState.ANNOYED -> -7f
            EmotionState.TIRED -> -3f
            else -> 0f
        }

    /**
     * Openness sets the oval and lip-sync heights in drawMouth. Speaking samples lip sync at the
     * mood-scaled clock, while the eye pulse in eyeFor samples the raw clock.
     */
    private fun mouthOpen(emotion: EmotionState, t: Long, mood: Mood): Float {
        return when (emotion) {
            EmotionState.THINKING -> 0.22f
            EmotionState.TIRED -> 0.5f + FaceAnimations.listeningPulse(t) * 0.25f
            EmotionState.SPEAKING -> FaceAnimations.lipSyncOpen(mood.scaled(t))
            EmotionState.CURIOUS -> 0.35f
            EmotionState.SURPRISED -> 0.55f
            else -> 0f
        }
    }

    // ─────────── drawFace() — render a Scene to a Canvas ───────────

    /**
     * Convenience overload: compose the scene then draw it, blind per the [camera].
     */
    fun drawFace(
        camera: Camera,
        canvas: Canvas,
        width: Float,
        height: Float
    ) {
        // A scene is composed afresh on every call; callers that already hold a Scene can use the
        // other overload and skip this work.
        val scene = compose(width, height, camera)
        drawFace(scene, canvas, camera.blind)
    }

    /**
     * Clear [canvas] and paint [scene] at the scene's size; [blind] draws plain round
     * open eyes with a cross over each.
     */
    fun drawFace(
        scene: Scene,
        canvas: Canvas,
        blind: Boolean = false
    ) {
        // Drawing follows the Scene's stored size, not the canvas size, so a Scene composed for
        // other dimensions draws at those dimensions.
        val width = scene.width
        val height = scene.height
        // Clearing comes first because every lid and mask below is painted in opaque black and
        // relies on matching the background.
        clear(canvas, width, height)

        val headTilt = scene.headTiltDeg
        for (rawEye in scene.eyes) {
            // A glow is drawn only when it fades to full transparency at its edge and has visible
            // alpha at its centre, so a zero glowAlphaMul skips it. It is drawn before the eye so
            // that the eye covers its middle.
            if (rawEye.glow != null && rawEye.glow.colors.last().alpha == 0f && rawEye.glow.colors.first().alpha > 0f) {
                drawGlow(canvas, rawEye)
            }
            // Blind mode draws every eye round and fully open. The glow above still comes from the
            // unmodified spec, though, so a closed or happy eye shows no radial glow.
            val eye = if (blind) {
                rawEye.copy(shape = EyeShape.ROUND, lidOpen = 1f)
            } else rawEye
            when (eye.shape) {
                EyeShape.ROUND -> drawRoundEye(canvas, eye)
                EyeShape.HALF_LID -> drawHalfLidEye(canvas, eye)
                EyeShape.HAPPY_ARC -> drawHappyArc(canvas, eye, headTilt)
                EyeShape.CLOSED_LINE -> drawClosedLine(canvas, eye, headTilt)
            }
            // The cross is placed with rawEye, whose centre and radius match the copy.
            if (blind) drawBlindCross(canvas, rawEye)
        }

        val sceneMouth = scene.mouth
        // compose always sets a mouth, so any composed Scene takes this branch.
        if (sceneMouth != null) {
            drawMouth(canvas, sceneMouth)
        }
    }

    private fun drawBlindCross(canvas: Canvas, eye: EyeSpec) {
        // Each arm ends 0.72 of 1.05 radii, about 0.76 radius, along both axes. The diagonals
        // therefore reach roughly 1.07 radii from the centre and slightly overhang the eye.
        val arm = eye.radius * 1.05f
        val stroke = eye.radius * 0.11f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
            color = BLIND_CROSS_COLOR
            // alpha is assigned after color because setting a Paint's color also replaces its
            // alpha.
            alpha = 235
        }
        canvas.drawLine(
            eye.centerX - arm * 0.72f, eye.centerY - arm * 0.72f,
            eye.centerX + arm * 0.72f, eye.centerY + arm * 0.72f, paint
        )
        canvas.drawLine(
            eye.centerX + arm * 0.72f, eye.centerY - arm * 0.72f,
            eye.centerX - arm * 0.72f, eye.centerY + arm * 0.72f, paint
        )
    }

    private fun clear(canvas: Canvas, width: Float, height: Float) {
        // Matte-black background.
        canvas.drawColor(0xFF000000.toInt(), PorterDuff.Mode.SRC)
    }

    private fun drawGlow(canvas: Canvas, eye: EyeSpec) {
        val glow = eye.glow ?: return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // FaceColor values are resolved to packed ints only here, at draw time.
        val colors = IntArray(glow.colors.size) { i -> glow.colors[i].toArgb() }
        // CLAMP extends the last colour past the radius, and since that colour is fully
        // transparent, nothing shows outside the circle.
        paint.shader = RadialGradient(
            eye.centerX, eye.centerY, glow.radius,
            colors, glow.stops.toFloatArray(), Shader.TileMode.CLAMP
        )
        canvas.drawCircle(eye.centerX, eye.centerY, glow.radius, paint)
    }

    /**
     * With the default arguments this draws a standard round eye with its own lid. drawHalfLidEye
     * reuses it with applyLid false and a smaller, lowered pupil, then draws its own slanted lid.
     */
    private fun drawRoundEye(
        canvas: Canvas,
        eye: EyeSpec,
        applyLid: Boolean = true,
        pupilScale: Float = 1f,
        pupilOffsetY: Float = 0f
    ) {
        val cx = eye.centerX
        val cy = eye.centerY
        val radius = eye.radius
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL

        // coreBright is the eye colour 40 percent of the way to white. limbusColor blends toward a
        // tint chosen by the same red-versus-blue test as the glow, then dims to 88 percent.
        val eyeGlazed = FaceColor.fromArgb(0xFFFFFFFF)
        val glazeMix = 0.4f
        val coreBright = eye.color.blendTo(eyeGlazed, glazeMix)
        val warm = eye.color.red >= eye.color.blue
        val limbusColor = eye.color.blendTo(
            if (warm) FaceColor.fromArgb(0xFFFFB44D) else FaceColor.fromArgb(0xFF6E86B8),
            if (warm) 0.2f else 0.3f
        ).dim(0.88f)

        // Luminous rim gradient.
        paint.shader = RadialGradient(
            cx - radius * 0.2f, cy - radius * 0.28f, radius * 1.1f,
            intArrayOf(coreBright.toArgb(), eye.color.toArgb(), limbusColor.toArgb()),
            floatArrayOf(0f, 0.52f, 1f), Shader.TileMode.CLAMP
        )
        // The rim gradient is centred up and to the left of the eye and reaches 1.1 radii, so the
        // bright core sits off-centre and the limbus colour falls near the edge.
        canvas.drawCircle(cx, cy, radius, paint)
        // The shader is cleared after each layer because the same paint is reused, and a leftover
        // shader would override the plain colours set later.
        paint.shader = null

        // Pupil sinks as the lid closes.
        val clamped = (1f - eye.lidOpen).coerceIn(0f, 1f)
        // The pupil drops by 0.34 of the closed fraction of the radius: lidOpen 0.5 with radius
        // 100 lowers it by 17 px. With applyLid false, the caller supplies its own drop through
        // pupilOffsetY instead.
        val lidAmount = if (applyLid) 0.34f * (clamped * radius) else 0f
        // Gaze moves the pupil up to 0.26 radii per axis at a look of ±1, scaled by pupilScale,
        // which is 26 px at radius 100.
        val pupilTravelX = eye.lookX * radius * 0.26f
        val pupilTravelY = eye.lookY * radius * 0.26f
        val pupilX = pupilTravelX * pupilScale + cx
        val pupilY = cy + pupilTravelY * pupilScale + lidAmount + pupilOffsetY
        val pupilRadius = 0.4f * radius * pupilScale

        // Pupil layers, each centred on the shifted pupil: a soft disc of 0.4 radii fading to
        // transparent, a solid core of 0.23, a faint ring of 0.38 in the eye colour, a highlight
        // up and to the left, and a small second dot to the right.
        paint.shader = RadialGradient(
            pupilX, pupilY, pupilRadius,
            intArrayOf(
                Color.argb(255, 0x18, 0x10, 0x0A), Color.argb(235, 0x20, 0x15, 0x0C),
                Color.argb(150, 0x28, 0x1A, 0x0E), Color.argb(0, 0x28, 0x1A, 0x0E)
            ),
            floatArrayOf(0f, 0.62f, 0.86f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawCircle(pupilX, pupilY, pupilRadius, paint)
        paint.shader = null

        paint.color = Color.rgb(0x0C, 0x08, 0x06)
        canvas.drawCircle(pupilX, pupilY, 0.23f * radius * pupilScale, paint)

        val ringPaintStroke = 0.045f * radius * pupilScale
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = ringPaintStroke
            color = eye.color.toArgb()
            alpha = 70
        }
        canvas.drawCircle(pupilX, pupilY, 0.38f * radius * pupilScale, ringPaint)

        paint.shader = RadialGradient(
            pupilX - radius * 0.13f * pupilScale,
            pupilY - radius * 0.18f * pupilScale,
            radius * 0.11f * pupilScale,
            intArrayOf(
                Color.argb(235, 255, 255, 255),
                Color.argb(90, 255, 255, 255),
                Color.argb(0, 255, 255, 255)
            ),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawCircle(
            pupilX - 0.13f * radius * pupilScale,
            pupilY - radius * 0.18f * pupilScale,
            radius * 0.11f * pupilScale, paint
        )
        paint.shader = null

        paint.color = Color.argb(150, 255, 255, 255)
        canvas.drawCircle(
            0.12f * radius * pupilScale + pupilX,
            pupilY - 0.01f * radius,
            0.028f * radius * pupilScale, paint
        )

        // 0.999 treats a nearly open eye as open, so no lid is drawn for rounding noise.
        if (applyLid && eye.lidOpen < 0.999f) {
            // The lid is a rectangle from the eye's top edge down by 2r times the closed fraction,
            // clipped to the eye circle, so lidOpen 0.5 covers the upper half. save and restore
            // confine the clip to this rectangle.
            val lidHeight = 2f * radius * (1f - eye.lidOpen)
            val clipPath = Path().apply {
                addCircle(cx, cy, radius, Path.Direction.CW)
            }
            canvas.save()
            canvas.clipPath(clipPath)
            paint.shader = null
            paint.color = Color.BLACK
            paint.alpha = 0xFF
            canvas.drawRect(cx - radius, cy - radius, cx + radius, cy - radius + lidHeight, paint)
            canvas.restore()

            // Lid edge glow.
            if (eye.lidOpen > 0.04f) {
                // The edge line is skipped when the eye is almost shut. It is drawn after restore,
                // so it is not clipped and spans the full eye width.
                val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = radius * 0.022f
                    color = eye.color.toArgb()
                    alpha = 70
                }
                canvas.drawLine(
                    cx - radius, cy - radius + lidHeight,
                    cx + radius, cy - radius + lidHeight, glowPaint
                )
            }
        }
    }

    /**
     * The eye and its lowered pupil are drawn first, then the black mask over them, so the mask
     * hides both the iris and the glow above the slanted lid line.
     */
    private fun drawHalfLidEye(canvas: Canvas, eye: EyeSpec) {
        val cx = eye.centerX
        val cy = eye.centerY
        val radius = eye.radius

        val lidHeight = 2f * radius * (1f - eye.lidOpen)
        // lidAngle becomes a vertical offset of the lid ends: 8 degrees on radius 100 gives about
        // 8.9 px. A positive angle raises the left end and lowers the right.
        val lidAmount = eye.lidAngle / 90f * radius
        val leftLidY = cy - radius + lidHeight - lidAmount
        val rightLidY = cy - radius + lidHeight + lidAmount
        // Worked case: radius 100, lidOpen 0.48 and lidAngle 8 give lidHeight 104 and lid ends at
        // cy - 4.9 and cy + 13.1, so tilted is cy + 13.1. With a pupil radius of 31.2, droopAdjust
        // is 13.1 + 26.5 = 39.6 px, which keeps the pupil mostly below the lower lid end.
        val tilted = max(leftLidY, rightLidY)

        val pupilScale = 0.78f
        val pupilRadius = 0.4f * radius * pupilScale
        val droopAdjust = tilted - cy + 0.85f * pupilRadius

        drawRoundEye(canvas, eye, applyLid = false, pupilScale = pupilScale, pupilOffsetY = droopAdjust)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.BLACK
        // The mask extends 1.6 radii sideways and upward, beyond the 1.45-radius glow, so the glow
        // above the lid line is covered as well.
        val clip = radius * 1.6f
        val clipPath = Path().apply {
            moveTo(cx - clip, cy - clip)
            lineTo(cx + clip, cy - clip)
            lineTo(cx + clip, rightLidY)
            lineTo(cx - clip, leftLidY)
            close()
        }
        canvas.drawPath(clipPath, paint)
    }

    /**
     * The arc is rotated by the head tilt around the eye centre because, unlike a circle, it shows
     * its orientation; restore undoes the rotation before the next eye is drawn.
     */
    private fun drawHappyArc(canvas: Canvas, eye: EyeSpec, tiltDeg: Float) {
        canvas.save()
        canvas.rotate(tiltDeg, eye.centerX, eye.centerY)
        // Canvas angles run clockwise from three o'clock with y pointing down, so 200 to 340
        // degrees is the upper part of the oval, an upward arch. The oval runs from 0.6 radii
        // above the centre to 0.9 below.
        val startAngle = 200f
        val sweep = 140f
        val left = eye.centerX - eye.radius
        val right = eye.centerX + eye.radius
        val top = eye.centerY - eye.radius * 0.6f
        val bottom = eye.centerY + eye.radius * 0.9f
        val rectF = RectF(left, top, right, bottom)
        drawArcGlow(canvas, rectF, startAngle, sweep, eye)
        val strokePaint = strokePaint(eye.color, eye.radius * 0.18f)
        canvas.drawArc(rectF, startAngle, sweep, false, strokePaint)
        canvas.restore()
    }

    private fun drawClosedLine(canvas: Canvas, eye: EyeSpec, tiltDeg: Float) {
        canvas.save()
        canvas.rotate(tiltDeg, eye.centerX, eye.centerY)
        // 20 to 160 degrees is the lower part of a flatter oval, which draws a downward curve.
        val startAngle = 20f
        val sweep = 140f
        val left = eye.centerX - eye.radius * 0.85f
        val right = eye.centerX + eye.radius * 0.85f
        val top = eye.centerY - eye.radius * 0.5f
        val bottom = eye.centerY + eye.radius * 0.35f
        val rectF = RectF(left, top, right, bottom)
        drawArcGlow(canvas, rectF, startAngle, sweep, eye)
        val strokePaint = strokePaint(eye.color, eye.radius * 0.14f)
        canvas.drawArc(rectF, startAngle, sweep, false, strokePaint)
        canvas.restore()
    }

    private fun drawArcGlow(canvas: Canvas, rect: RectF, startAngle: Float, sweep: Float, eye: EyeSpec) {
        val warm = eye.color.red >= eye.color.blue
        val glowHue = eye.color.blendTo(
            if (warm) FaceColor.fromArgb(0xFFFFC24D) else FaceColor.fromArgb(0xFFBFD4FF),
            if (warm) 0.5f else 0.4f
        )
        // The glow is 18 overlapping strokes along the same arc, widening from 0.24 to 0.90 radii
        // at alpha 0.036 each. Along the centre line, where all of them overlap, the combined
        // alpha is about 1 - 0.964^18, near 0.48, and it thins toward the outer edges.
        repeat(18) { i ->
            val tt = i / 17f
            val strokeMul = 0.24f + 0.66f * tt
            val alpha = 0.036f
            val paint = strokePaint(glowHue.copyWith(alpha), eye.radius * strokeMul)
            canvas.drawArc(rect, startAngle, sweep, false, paint)
        }
    }

    /**
     * Each mouth type is drawn in coordinates rotated by rotationDeg around the mouth centre, and
     * restore at the end removes that rotation.
     */
    private fun drawMouth(canvas: Canvas, mouth: MouthSpec) {
        val stroke = strokePaint(mouth.color, mouth.strokeWidth)
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = mouth.color.toArgb()
        }

        canvas.save()
        canvas.rotate(mouth.rotationDeg, mouth.centerX, mouth.baselineY)

        val halfWidth = mouth.width / 2f
        val left = mouth.centerX - halfWidth
        val right = mouth.centerX + halfWidth

        when (mouth.type) {
            MouthType.LINE, MouthType.CLOSED, MouthType.FLAT_LINE -> {
                // The ends sit curve above the baseline and the control point curve below it, so
                // the quadratic's midpoint lands exactly on the baseline. NEUTRAL's 0.12 on a 156
                // px mouth raises the ends by about 2.2 px.
                val curve = mouth.curve * mouth.width * 0.12f
                val path = Path().apply {
                    moveTo(left, mouth.baselineY - curve)
                    quadTo(mouth.centerX, mouth.baselineY + curve, right, mouth.baselineY - curve)
                }
                canvas.drawPath(path, stroke)
            }
            MouthType.SMILE -> {
                // SMILE uses fixed offsets and does not read curve. Its ends rise 0.045 widths and
                // its middle dips 0.081 widths below the baseline, about 7 px and 12.6 px at width
                // 156.
                val sUp = mouth.width * 0.18f
                val path = Path().apply {
                    moveTo(left, mouth.baselineY - sUp * 0.25f)
                    quadTo(mouth.centerX, mouth.baselineY + sUp * 1.15f, right, mouth.baselineY - sUp * 0.25f)
                }
                canvas.drawPath(path, stroke)
            }
            MouthType.SMALL_O -> {
                // The small O grows taller with openness: CURIOUS at 0.35 is 1.11 times as tall as
                // it is wide, and SURPRISED at 0.55 is 1.23 times.
                val rx = mouth.width * 0.26f
                val ry = rx * (0.9f + mouth.openAmount * 0.6f)
                canvas.drawOval(
                    mouth.centerX - rx, mouth.baselineY - ry,
                    mouth.centerX + rx, mouth.baselineY + ry, stroke
                )
            }
            MouthType.OPEN_SLIGHT -> {
                // THINKING's fixed 0.22 makes this oval 0.47 times as tall as it is wide.
                val rx = mouth.width * 0.3f
                val ry = rx * (0.25f + mouth.openAmount)
                canvas.drawOval(
                    mouth.centerX - rx, mouth.baselineY - ry,
                    mouth.centerX + rx, mouth.baselineY + ry, stroke
                )
            }
            MouthType.YAWN -> {
                // With TIRED's openAmount of 0.5 plus a pulse term, the height ratio is 1 + 0.125
                // times the pulse: a circle at pulse 0, and 1.125 times taller than wide at pulse
                // 1.
                val rx = mouth.width * 0.22f
                val ry = rx * (0.75f + mouth.openAmount * 0.5f)
                canvas.drawOval(
                    mouth.centerX - rx, mouth.baselineY - ry,
                    mouth.centerX + rx, mouth.baselineY + ry, stroke
                )
            }
            MouthType.LIP_SYNC -> {
                // gapUp grows from 0.045 widths when closed to 0.175 widths at openAmount 1. The
                // lower control point sits at twice gapUp, so that curve dips one gapUp below the
                // baseline, while the upper lip rises 0.275 gapUp. At openAmount 0.5 and width 156
                // this is 17.2 px down and 4.7 px up, filled as one shape.
                val gapUp = mouth.width * 0.045f + mouth.width * 0.13f * mouth.openAmount
                val gapDown = gapUp * 2f
                val upperLipDrop = gapUp * 0.55f
                val path = Path().apply {
                    moveTo(left, mouth.baselineY)
                    quadTo(mouth.centerX, mouth.baselineY + gapDown, right, mouth.baselineY)
                    quadTo(mouth.centerX, mouth.baselineY - upperLipDrop, left, mouth.baselineY)
                    close()
                }
                canvas.drawPath(path, fillPaint)
            }
        }

        canvas.restore()
    }

    /**
     * Round caps and joins soften the ends of arcs and lines, and a fresh Paint per call keeps the
     * glow passes from sharing state.
     */
    private fun strokePaint(color: FaceColor, width: Float): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = width
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            this.color = color.toArgb()
        }
    }

    /** Packed ARGB [Int] for `android.graphics`. */
    private fun FaceColor.toArgb(): Int = argbValue.toInt()

    // ─────────── helper: rotateAround (pure function) ───────────

    /** Rotate point (x, y) around (cx, cy) by [deg] degrees (deterministic). */
    fun rotateAround(x: Float, y: Float, cx: Float, cy: Float, deg: Float): Pair<Float, Float> {
        // At zero degrees the inputs are returned untouched, with no float noise from cos and sin.
        if (deg == 0f) return Pair(x, y)
        val rad = Math.toRadians(deg.toDouble())
        val cosA = cos(rad).toFloat()
        val sinA = sin(rad).toFloat()
        val dx = x - cx
        val dy = y - cy
        // This is the standard rotation in y-down coordinates, so positive degrees turn clockwise
        // on screen, as Canvas.rotate does. A point 10 px right of the centre, rotated 90 degrees,
        // lands 10 px below it.
        return Pair(dx * cosA + cx - dy * sinA, dx * sinA + cy + dy * cosA)
    }

    /** Horizontal distance between the two eyes. */
    fun distanceBetweenEyes(scene: Scene): Float {
        // This measures the clamped, rotated centres stored in the Scene, so it equals the
        // composed eyeSeparation (424 at width 1000) only when no tilt or edge clamp moved the
        // eyes. The Scene needs at least two eyes.
        return kotlin.math.abs(scene.eyes[1].centerX - scene.eyes[0].centerX)
    }

    /**
     * EYE_RADIUS_FRACTION and MOUTH_WIDTH_FRACTION are fractions of faceWidth, while
     * FACE_WIDTH_FRACTION and EYE_GAP_FRACTION are fractions of the canvas width. The Y fractions
     * place features at (fraction - 0.5) of the scaled height from the face centre, so 0.42 sits
     * above the centre and 0.7 below it.
     */
    companion object {
        const val FACE_WIDTH_FRACTION = 0.60f
        const val EYE_RADIUS_FRACTION = 0.145f
        const val EYE_GAP_FRACTION = 0.25f
        const val EYE_TOP_MARGIN_FRACTION = 0.04f
        const val EYE_CENTER_Y_FRACTION = 0.42f
        const val MOUTH_Y_FRACTION = 0.7f
        const val MOUTH_WIDTH_FRACTION = 0.26f
        /**
         * This factor only sizes the room kept above an eye for its glow when clamping; the drawn
         * glow uses 1.45 radii.
         */
        const val GLOW_RADIUS_FACTOR = 1.9f
        /** Stroke color of the blind cross. */
        const val BLIND_CROSS_COLOR: Int = 0xFFFF6B5C.toInt()
    }
}
