package ai.openclaw.companion.face

import java.util.Random

/**
 * Non-composable animation clock for one face: blink scheduling, speak-timing timestamps and
 * micro-expression start times, assembled into a [FaceRenderer.Camera] by [camera].
 *
 * Every timestamp is a millisecond value supplied by the caller; this object never reads a
 * clock for them on its own.
 */
class FaceFrameDriver(seed: Long = System.nanoTime()) {
    /** The currently-in-progress blink's start time, or null between blinks. */
    var blinkAtMs: Long? = null
        private set

    /** When the next automatic blink is scheduled to fire. 0 until [tickBlink] first seeds it. */
    var nextBlinkDueMs: Long = 0L
        private set

    /** Speak-timing timestamps, forwarded to the camera. */
    var speakAtMs: Long? = null
        private set
    var speakingSinceMs: Long? = null
        private set
    var spokenUntilMs: Long? = null
        private set

    // Micro-expression start times (ms), forwarded to the camera.
    var reactionStartMs: Long? = null
        private set
    var hesitationStartMs: Long? = null
        private set
    var startleStartMs: Long? = null
        private set
    var wakingStartMs: Long? = null
        private set

    /**
     * True after [onInterrupt]: the cut-off speech must not start an afterglow when its end
     * event arrives in [onSpeakEnded]. Cleared when the next speech starts or by
     * [clearMicroExpressions].
     */
    private var suppressAfterglow = false

    /** Seeded RNG for blink timing. */
    private val random = Random(seed)

    /** The alternate emotion shown during the current hesitation, set by [onUncertainty]. */
    var hesitationAlternate: EmotionState = EmotionState.THINKING
        private set

    /**
     * A speech was requested: opens the speaking window at [atMs] and clears any afterglow.
     */
    fun onSpeakRequested(atMs: Long) {
        // Setting speakingSinceMs too makes speakingActive true from atMs onward, and from then on
        // camera stops passing speakAtMs.
        speakAtMs = atMs
        speakingSinceMs = atMs
        spokenUntilMs = null
        suppressAfterglow = false
    }

    /**
     * Playback started at [atMs]; also stamps [speakAtMs] if no request was seen before.
     */
    fun onSpeakStarted(atMs: Long) {
        // A later start moves the window's opening to playback time but keeps an earlier requested
        // speakAtMs.
        speakingSinceMs = atMs
        if (speakAtMs == null) speakAtMs = atMs
        spokenUntilMs = null
        suppressAfterglow = false
    }

    /**
     * Stamps the end of an utterance at [atMs]: starts the afterglow unless the speech was
     * interrupted, and closes the speaking window.
     */
    fun onSpeakEnded(atMs: Long) {
        // An interrupted utterance ends with no afterglow timestamp. The flag stays set until the
        // next speech starts or micro-expressions are cleared.
        spokenUntilMs = if (suppressAfterglow) null else atMs
        speakingSinceMs = null
        speakAtMs = null
    }

    /**
     * Speech was cut off: clears all speak timing and suppresses the afterglow for any end
     * event that still arrives.
     */
    fun onInterrupt(atMs: Long) {
        suppressAfterglow = true
        spokenUntilMs = null
        speakingSinceMs = null
        speakAtMs = null
    }

    /**
     * True once the speaking window has opened: from [speakingSinceMs] if set, otherwise from
     * [speakAtMs]; false when neither is set.
     */
    fun speakingActive(nowMs: Long): Boolean {
        val since = speakingSinceMs
        // speakingSinceMs takes precedence; speakAtMs alone only counts while no start has been
        // stamped.
        return if (since != null) nowMs >= since
        else speakAtMs != null && nowMs >= speakAtMs!!
    }

    /**
     * True inside the 200ms before [speakAtMs].
     */
    fun anticipationActive(nowMs: Long): Boolean {
        val at = speakAtMs
        // Example: speakAtMs = 1000 makes this true from 800 through 999 and false again at 1000.
        return at != null && nowMs >= at - 200L && nowMs < at
    }

    /** The speaking face holds while speaking ([speakingActive]) or during the afterglow after
     * it ([FaceAnimations.afterglowActive]). */
    fun wantsSpeakingFace(nowMs: Long): Boolean =
        speakingActive(nowMs) ||
            FaceAnimations.afterglowActive(nowMs, spokenUntilMs, speakingSinceMs)

    /** Starts the reaction micro-expression for a compliment. */
    fun onCompliment(atMs: Long) { reactionStartMs = atMs }

    /** Starts the reaction micro-expression for a celebration; same stamp as a compliment. */
    fun celebrate(atMs: Long) { reactionStartMs = atMs }

    /**
     * Starts a hesitation at [atMs], showing [alternate].
     */
    fun onUncertainty(atMs: Long, alternate: EmotionState = EmotionState.THINKING) {
        hesitationStartMs = atMs
        hesitationAlternate = alternate
    }

    /** Starts the startle micro-expression. */
    fun onStartle(atMs: Long) { startleStartMs = atMs }

    /** Starts the waking micro-expression. */
    fun onWaking(atMs: Long) { wakingStartMs = atMs }

    /** Clears all micro-expressions and the afterglow suppression. */
    fun clearMicroExpressions() {
        // hesitationAlternate keeps its value; only a later onUncertainty replaces it.
        reactionStartMs = null; hesitationStartMs = null
        startleStartMs = null; wakingStartMs = null
        suppressAfterglow = false
    }

    /**
     * Starts a blink at [nowMs], then picks the next blink's time for [mood].
     */
    fun scheduleBlink(nowMs: Long, mood: Mood = Mood.CONTENT) {
        blinkAtMs = nowMs
        nextBlinkDueMs = nowMs + FaceAnimations.nextBlinkDelayMs(random, mood)
    }

    /**
     * Drives the blink timer off [nowMs]. The first call seeds the schedule; a new blink is
     * scheduled once [nextBlinkDueMs] is reached, and a blink that has run for more than
     * 140ms expires back to null. Returns the current blink's start time, or null.
     */
    fun tickBlink(nowMs: Long, mood: Mood): Long? {
        // Zero marks an unseeded schedule, so the very first tick starts a blink immediately
        // instead of waiting out a random delay.
        if (nextBlinkDueMs == 0L) {
            scheduleBlink(nowMs, mood)  // first call
        }
        // Once due, a blink starts at this tick and the next due time comes from the
        // mood-dependent delay.
        if (nowMs >= nextBlinkDueMs) {
            scheduleBlink(nowMs, mood)
        }
        val start = blinkAtMs
        // A blink lasts 140ms inclusive: one started at 1000 is still returned at 1140 and cleared
        // at 1141.
        if (start != null && nowMs > start + 140L) blinkAtMs = null
        return blinkAtMs
    }

    /**
     * Assembles a [FaceRenderer.Camera] from this driver's timing state plus the caller-supplied
     * emotion/mood/time.
     *
     * @param blinkAtMs the blink start to render; defaults to the driver's own.
     * @param speakingFallback whether a wanted speaking face upgrades a non-speaking emotion
     *   to SPEAKING.
     */
    fun camera(
        emotion: EmotionState,
        mood: Mood,
        nowMs: Long,
        blinkAtMs: Long? = this.blinkAtMs,
        speakingFallback: Boolean = true,
    ): FaceRenderer.Camera {
        // Upgrade to SPEAKING while the speaking face is wanted.
        val effective =
            if (speakingFallback && wantsSpeakingFace(nowMs) && emotion != EmotionState.SPEAKING)
                // An emotion that is already SPEAKING passes through unchanged. With
                // speakingFallback false the caller's emotion is always kept.
                EmotionState.SPEAKING else emotion
        return FaceRenderer.Camera(
            emotion = effective,
            mood = mood,
            timeMs = nowMs,
            // speakAtMs is only passed while the speaking window has not opened yet.
            speakAtMs = if (speakingActive(nowMs)) null else speakAtMs,
            spokenUntilMs = spokenUntilMs,
            speakingSinceMs = speakingSinceMs,
            blinkAtMs = blinkAtMs,
            reactionStartMs = reactionStartMs,
            hesitationStartMs = hesitationStartMs,
            hesitationAlternate = hesitationAlternate,
            startleStartMs = startleStartMs,
            wakingStartMs = wakingStartMs,
        )
    }
}
