package ai.openclaw.companion.state

import ai.openclaw.companion.face.Mood

/**
 * Resolves how Clawy feels (face mood) from contextual signals. Pure logic — all inputs are passed
 * in via [MoodSignals], so it is deterministic.
 *
 * Priority (highest first): critical thermal state -> failed task -> annoyed after a burst of
 * interactions -> tired in night mode or at night -> tired instead of content in the evening ->
 * base mood.
 */
object MoodPolicy {
  const val ANNOYED_AFTER_INTERACTIONS = 6
  const val INTERACTION_WINDOW_MS = 5L * 60L * 1000L
  const val NIGHT_FROM_HOUR = 23
  const val NIGHT_UNTIL_HOUR = 6
  const val EVENING_FROM_HOUR = 21
  const val THERMAL_SEVERE = 3 // PowerManager THERMAL_STATUS_SEVERE

  /**
   * @param base the mood to show when no signal overrides it
   * @param signals current contextual signals
   * @return the mood the face should show
   */
  fun resolve(base: Mood, signals: MoodSignals): Mood {
    // Phone is overheating -> Clawy looks tired until it cools down
    if (signals.thermalStatus >= THERMAL_SEVERE) return Mood.TIRED
    // Last task failed -> annoyed
    if (signals.taskFailed) return Mood.ANNOYED
    // Too many interactions in a short window -> annoyed
    if (signals.recentInteractions >= ANNOYED_AFTER_INTERACTIONS) return Mood.ANNOYED

    // Minutes past one day wrap around: 1500 gives 25, which becomes hour 1.
    val hour = Math.floorMod(signals.minuteOfDay / 60, 24)
    // The night window wraps past midnight and covers 23:00 through 05:59.
    val isNight = signals.nightMode || hour >= NIGHT_FROM_HOUR || hour < NIGHT_UNTIL_HOUR
    if (isNight) return Mood.TIRED
    // From 21:00 to 22:59, only a CONTENT base turns TIRED; other base moods are kept.
    if (hour >= EVENING_FROM_HOUR && base == Mood.CONTENT) return Mood.TIRED

    return base
  }
}
