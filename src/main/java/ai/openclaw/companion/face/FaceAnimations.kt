package ai.openclaw.companion.face

import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Pure timing and easing functions of the face. Every function maps its inputs (times in
 * milliseconds, emotion, mood) to a value and keeps no state, so the same inputs give the same
 * frame. Periodic motions run at the mood's tempo ([Mood.scaled]).
 */
object FaceAnimations {
    /** How long the speaking face lingers after an utterance ends. */
    const val AFTERGLOW_MS = 450L

    /** Length of one blink; matches the 140 ms that [FaceFrameDriver.tickBlink] keeps a blink. */
    const val BLINK_MS = 140L

    /** The anticipation glow rises over the 200 ms before speech (see [FaceFrameDriver.anticipationActive]). */
    const val ANTICIPATION_MS = 200L

    /** Sine wave of [periodMs] at time [t] in the mood's tempo, in -1..1. */
    private fun wave(t: Long, mood: Mood, periodMs: Long): Float =
        sin(2.0 * PI * (mood.scaled(t) % periodMs) / periodMs).toFloat()

    // ─────────── emotion plans ───────────

    /**
     * The emotion of [plan] at [elapsedMs] after its start, or null before the start and once all
     * its steps have run.
     */
    fun planEmotionAt(plan: List<EmotionStep>, elapsedMs: Long): EmotionState? {
        if (elapsedMs < 0) return null
        var end = 0L
        for (step in plan) {
            end += step.durationMs
            if (elapsedMs < end) return step.emotion
        }
        return null
    }

    /** Waking up: still asleep, drowsy, then a short surprised look. */
    fun wakingPlan(): List<EmotionStep> = listOf(
        EmotionStep(EmotionState.SLEEPING, 300L),
        EmotionStep(EmotionState.TIRED, 600L),
        EmotionStep(EmotionState.SURPRISED, 300L),
    )

    /** A compliment: happy, a flash of surprise, happy again. */
    fun doubleReactionPlan(): List<EmotionStep> = listOf(
        EmotionStep(EmotionState.HAPPY, 500L),
        EmotionStep(EmotionState.SURPRISED, 200L),
        EmotionStep(EmotionState.HAPPY, 700L),
    )

    /** A loud noise: surprised, then a wary look. */
    fun startlePlan(): List<EmotionStep> = listOf(
        EmotionStep(EmotionState.SURPRISED, 600L),
        EmotionStep(EmotionState.ANNOYED, 400L),
    )

    /** Hesitation: [count] steps of 350 ms that alternate between [alternate] and [base], starting with [alternate]. */
    fun hesitationPlan(base: EmotionState, alternate: EmotionState, count: Int): List<EmotionStep> =
        List(count) { i -> EmotionStep(if (i % 2 == 0) alternate else base, 350L) }

    /**
     * True while the speaking face lingers after an utterance: from [spokenUntilMs] for
     * [AFTERGLOW_MS], and only while no new speech has started.
     */
    fun afterglowActive(nowMs: Long, spokenUntilMs: Long?, speakingSinceMs: Long?): Boolean =
        spokenUntilMs != null && speakingSinceMs == null &&
            nowMs >= spokenUntilMs && nowMs < spokenUntilMs + AFTERGLOW_MS

    // ─────────── whole-face motion ───────────

    /** Breathing depth: deeper asleep and tired, shallower when alert. */
    fun breatheAmplitude(emotion: EmotionState, mood: Mood): Float {
        val base = when (emotion) {
            EmotionState.SLEEPING -> 0.022f
            EmotionState.TIRED -> 0.016f
            EmotionState.SURPRISED, EmotionState.LISTENING -> 0.006f
            else -> 0.011f
        }
        return if (mood == Mood.TIRED) base * 1.2f else base
    }

    /** Breath scale around 1, one breath every 4.2 s at the mood's tempo. */
    fun breatheScale(t: Long, mood: Mood, amplitude: Float): Float = 1f + amplitude * wave(t, mood, 4_200L)

    /** Vertical bob as a fraction of the height: quick while speaking, slow and lively otherwise. */
    fun headBobOffset(emotion: EmotionState, t: Long, mood: Mood): Float = when (emotion) {
        EmotionState.SPEAKING -> 0.006f * wave(t, mood, 520L)
        EmotionState.LISTENING -> 0.004f * wave(t, mood, 1_800L)
        else -> 0.003f * emotion.liveliness * wave(t, mood, 5_200L)
    }

    /** Little upward hops while HAPPY (negative is up), zero otherwise. */
    fun happyHop(emotion: EmotionState, t: Long, mood: Mood): Float =
        if (emotion == EmotionState.HAPPY) -0.02f * abs(wave(t, mood, 1_800L)) else 0f

    /** SURPRISED pulls the face up and back, with a small tremble. */
    fun surpriseRecoil(emotion: EmotionState, t: Long, mood: Mood): Float =
        if (emotion == EmotionState.SURPRISED) -0.015f + 0.002f * wave(t, mood, 240L) else 0f

    /** Extra head tilt in degrees that sways while CURIOUS. */
    fun curiousTilt(emotion: EmotionState, t: Long, mood: Mood): Float =
        if (emotion == EmotionState.CURIOUS) 3f * wave(t, mood, 2_600L) else 0f

    // ─────────── light and glow ───────────

    /** Glow gain that rises from 1 to 1.25 over the [ANTICIPATION_MS] before [speakAtMs]; 1 otherwise. */
    fun anticipationGain(t: Long, speakAtMs: Long?): Float {
        if (speakAtMs == null || t < speakAtMs - ANTICIPATION_MS || t >= speakAtMs) return 1f
        return 1f + 0.25f * (t - (speakAtMs - ANTICIPATION_MS)) / ANTICIPATION_MS.toFloat()
    }

    /** Brightness gain for the ambient backlight (0..1): about 1 at [AmbientLight.NEUTRAL], dimmer in the dark. */
    fun ambientGain(light: Float): Float = (0.45f + 0.75f * light.coerceIn(0f, 1f)).coerceIn(0.45f, 1.2f)

    /** The eye colour of [emotion], at the mood's neon intensity. */
    fun eyeColor(emotion: EmotionState, mood: Mood): FaceColor = emotion.eyeColor.brighten(mood.glowBoost)

    /** Slow 0..1 pulse of the listening eyes, one every 1.4 s. */
    fun listeningPulse(t: Long): Float = 0.5f + 0.5f * wave(t, Mood.CONTENT, 1_400L)

    /** Glow radius multiplier: small asleep, wide when surprised or listening. */
    fun glowScale(emotion: EmotionState, mood: Mood): Float {
        val base = when (emotion) {
            EmotionState.SLEEPING -> 0.7f
            EmotionState.SURPRISED -> 1.1f
            EmotionState.LISTENING -> 1.05f
            else -> 1f
        }
        return base * mood.glowBoost
    }

    /** Glow opacity multiplier: faint asleep and tired. */
    fun glowAlpha(emotion: EmotionState, mood: Mood): Float {
        val base = when (emotion) {
            EmotionState.SLEEPING -> 0.45f
            EmotionState.TIRED -> 0.75f
            else -> 1f
        }
        return base * mood.glowAlpha
    }

    // ─────────── eyes ───────────

    /**
     * Lid opening (1 open, 0 shut) during a blink started at [blinkAtMs]: shuts over 60 ms, stays
     * shut 20 ms, opens over the last 60 ms of [BLINK_MS]; open outside the blink.
     */
    fun blinkLid(t: Long, blinkAtMs: Long): Float {
        val e = t - blinkAtMs
        return when {
            e < 0 || e > BLINK_MS -> 1f
            e < 60 -> 1f - e / 60f
            e < 80 -> 0f
            else -> (e - 80) / 60f
        }
    }

    /** Next blink in 2.6 to 6 s, sooner in a quick mood and later in a slow one. */
    fun nextBlinkDelayMs(random: Random, mood: Mood): Long = mood.duration(2_600L + random.nextInt(3_400))

    /** THINKING looks up and to the side, drifting slowly. */
    fun thinkingGaze(emotion: EmotionState, t: Long, mood: Mood): Pair<Float, Float> {
        if (emotion != EmotionState.THINKING) return Pair(0f, 0f)
        return Pair(0.35f + 0.1f * wave(t, mood, 3_000L), -0.3f + 0.05f * wave(t, mood, 2_100L))
    }

    /** ANNOYED rolls the eyes over the top every 6 s, for 900 ms; otherwise a slight upward look. */
    fun eyeRollOffset(emotion: EmotionState, t: Long, mood: Mood): Pair<Float, Float> {
        if (emotion != EmotionState.ANNOYED) return Pair(0f, 0f)
        val phase = mood.scaled(t) % 6_000L
        if (phase >= 900L) return Pair(0f, -0.15f)
        val angle = PI * phase / 900.0
        return Pair((-cos(angle) * 0.5).toFloat(), (-sin(angle) * 0.5).toFloat())
    }

    /** Dreaming eyes: a 400 ms twitch every 5 s while SLEEPING. */
    fun remTwitch(emotion: EmotionState, t: Long, mood: Mood): Float {
        if (emotion != EmotionState.SLEEPING || mood.scaled(t) % 5_000L >= 400L) return 0f
        return 0.08f * wave(t, mood, 170L)
    }

    /** TIRED lids sag and recover slowly, added to the lid opening. */
    fun tiredLidDroop(emotion: EmotionState, t: Long, mood: Mood): Float =
        if (emotion == EmotionState.TIRED) 0.06f * wave(t, mood, 4_000L) else 0f

    // ─────────── mouth ───────────

    /** Mouth opening 0..1 while talking: syllables of 180 ms under a slower phrase swell. */
    fun lipSyncOpen(t: Long): Float {
        val syllable = 0.5f + 0.5f * wave(t, Mood.CONTENT, 180L)
        val phrase = 0.6f + 0.4f * wave(t, Mood.CONTENT, 530L)
        return (syllable * phrase).coerceIn(0f, 1f)
    }
}
