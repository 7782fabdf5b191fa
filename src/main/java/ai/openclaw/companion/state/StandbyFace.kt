package ai.openclaw.companion.state

/**
 * The standby face: whether the clock is shown and at what brightness.
 */
object StandbyFace {
    /** Normal awake brightness — a fraction of the hardware maximum. */
    const val AWAKE_BRIGHTNESS = 1f

    /** Dimmed standby brightness fraction. */
    const val STANDBY_BRIGHTNESS = 0.01f

    /** Whether the standby clock face is shown at all. */
    fun clockVisible(
        settings: CompanionSettings,
        minuteOfDay: Int,
        sleeping: Boolean,
    ): Boolean = when {
        // alwaysOn is checked first, so when it is off the clock stays hidden even while sleeping.
        !settings.alwaysOn -> false
        // While sleeping the clock is always shown.
        sleeping -> true
        // Otherwise the clock is shown only during the night window.
        else -> settings.isNightTime(minuteOfDay)
    }

    /** The render brightness for the clock face (0f..1f). */
    fun brightness(standby: Boolean): Float = if (standby) STANDBY_BRIGHTNESS else AWAKE_BRIGHTNESS
}
