/*
 * Holds the companion's user settings as an immutable value in which every field has a default. It
 * also derives three values: the wake phrase to listen for, the screen timeout in milliseconds,
 * and whether a given minute of the day falls inside the night window.
 */
package ai.openclaw.companion.state

data class CompanionSettings(
    val name: String = DEFAULT_NAME,
    val voice: VoiceType = VoiceType.GOOGLE_REALTIME,
    val moodsEnabled: Boolean = true,
    val autonomyEnabled: Boolean = true,
    val wakeWordEnabled: Boolean = true,
    val wakePhrase: String = DEFAULT_WAKE_PHRASE,
    val autoStart: Boolean = true,
    val interruptEnabled: Boolean = true,

    val reactionsEnabled: Boolean = false,
    val disabledHintCategories: Set<String> = emptySet(),
    // Quiet hours for autonomous hints (minutes since midnight).
    val autonomyQuietFromMinute: Int = NIGHT_START_DEFAULT_MINUTES,
    val autonomyQuietUntilMinute: Int = NIGHT_END_DEFAULT_MINUTES,

    val cameraPassive: Boolean = true,
    val cameraActive: Boolean = true,
    val cameraPatternLearning: Boolean = true,
    val cameraResolution: CameraResolution = CameraResolution.P720,

    val brightness: BrightnessMode = BrightnessMode.AUTO,
    val nightModeEnabled: Boolean = true,
    val nightStartMinute: Int = NIGHT_START_DEFAULT_MINUTES,
    val nightEndMinute: Int = NIGHT_END_DEFAULT_MINUTES,

    val alwaysOn: Boolean = true,
    val screenTimeout: ScreenTimeout = ScreenTimeout.MIN_5,

    val gatewayUrl: String = "",
    val reconnect: ReconnectMode = ReconnectMode.AUTO,
    val reconnectIntervalSeconds: Int = DEFAULT_RECONNECT_SECONDS,
    val sessionKey: String = "",
    val verboseLogging: Boolean = false,

    val weatherWidget: Boolean = true,
    val clockWidget: Boolean = true,
    val todoWidget: Boolean = true,
    val cameraWidget: Boolean = true,

    val onboardingCompleted: Boolean = false,
) {
    // Trims the stored phrase and, if nothing is left, falls back to "Hey " plus the name, so name
    // "Nova" with wakePhrase "  " gives "Hey Nova".
    val effectiveWakePhrase: String
        get() = wakePhrase.trim().ifEmpty { "Hey $name" }

    // Converts the timeout's minutes to milliseconds, so 5 gives 300000; a timeout with no minutes
    // yields null.
    val screenTimeoutMillis: Long?
        get() = screenTimeout.minutes?.let { it * 60_000L }

    fun isNightTime(minuteOfDay: Int): Boolean {
        if (!nightModeEnabled) return false
        // All three values are clamped to 0..1439 first, so an out-of-range input such as 1500 is
        // treated as 1439.
        val m = minuteOfDay.coerceIn(0, 24 * 60 - 1)
        val s = nightStartMinute.coerceIn(0, 24 * 60 - 1)
        val e = nightEndMinute.coerceIn(0, 24 * 60 - 1)
        // Equal start and end means no night window at all, not a full day.
        if (s == e) return false
        // Half-open window from start to end; when start is after end it wraps past midnight, so
        // for 1320 to 420, minutes 1380 and 60 are night but 420 is not.
        return if (s < e) m in s until e else (m >= s || m < e)
    }

    companion object {
        const val DEFAULT_NAME = "Companion"
        const val DEFAULT_WAKE_PHRASE = "Hey Companion"
        const val MAX_NAME_LENGTH = 24
        const val MAX_WAKE_PHRASE_LENGTH = 64
        /**
         * The quiet-hours fields reuse these defaults, so both windows start as 22:00 to 07:00.
         */
        const val NIGHT_START_DEFAULT_MINUTES = 22 * 60
        const val NIGHT_END_DEFAULT_MINUTES = 7 * 60
        const val DEFAULT_RECONNECT_SECONDS = 30
    }
}
