package ai.openclaw.companion.face

/**
 * The four moods the face speaks in. A mood scales timing and neon
 * intensity only. Each mood is a tempo: timings scale with [speed].
 */
enum class Mood(val speed: Float, val glowBoost: Float, val glowAlpha: Float) {
    CONTENT(speed = 1.0f, glowBoost = 1.0f, glowAlpha = 1.0f),
    ANNOYED(speed = 0.82f, glowBoost = 0.95f, glowAlpha = 1.05f),
    TIRED(speed = 0.55f, glowBoost = 0.72f, glowAlpha = 0.75f),
    EXCITED(speed = 1.35f, glowBoost = 1.28f, glowAlpha = 1.20f),
    ;

    /** A wall-clock gap [ms] as heard at this mood's tempo. */
    fun scaled(ms: Long): Long = (ms * speed).toLong()
    /** A wall-clock duration [ms] as performed at this mood's tempo. */
    fun duration(ms: Long): Long = (ms / speed).toLong().coerceAtLeast(1)

    companion object {
        val DEFAULT = CONTENT
    }
}
