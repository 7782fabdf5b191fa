/*
 * Keeps per-category response counters and timestamps of spoken hints, and answers whether a new
 * hint may be spoken now. record updates the counters and sets suppression windows; noteSpoken
 * feeds the sliding one-hour budget queue and the per-category cooldown timestamps. The due
 * checks, canAnnounceAppointment and withinHourlyBudget only read that shared mutable state,
 * except that pruning and expired suppressions are cleared on read; reset restores the empty
 * start.
 */
package ai.openclaw.companion.state

/**
 * Tracks acceptance of proactive hints per category and enforces learning-based throttling:
 * - [AutonomyConfig.ignoreStreakLimit] consecutive ignores → category suppressed 1 h
 * - explicit rejection → category suppressed 2 h
 * - appointments are announced once per key
 * - observations are re-announced at most once per hour
 *
 * Time-based checks take an explicit `nowMs` so behaviour is deterministic.
 */
class HintStats(private var config: AutonomyConfig = AutonomyConfig()) {
  private val accepted = mutableMapOf<HintCategory, Int>()
  private val ignored = mutableMapOf<HintCategory, Int>()
  private val rejected = mutableMapOf<HintCategory, Int>()
  private val ignoreStreak = mutableMapOf<HintCategory, Int>()
  private val recentHints = ArrayDeque<Long>()
  /**
   * Long.MIN_VALUE marks "never spoken"; the due checks test for it explicitly instead of
   * subtracting, since nowMs - Long.MIN_VALUE would overflow.
   */
  private var lastPauseAtMs: Long = Long.MIN_VALUE
  private var lastWeatherAtMs: Long = Long.MIN_VALUE
  private val announcedAppointments = mutableSetOf<String>()
  private val announcedObservations = mutableMapOf<String, Long>()
  private val suppressedUntil = mutableMapOf<HintCategory, Long>()

  fun updateConfig(newConfig: AutonomyConfig) {
    config = newConfig
  }

  fun record(hint: Hint, response: HintResponse) {
    when (response) {
      HintResponse.ACCEPTED -> {
        accepted[hint.category] = (accepted[hint.category] ?: 0) + 1
        ignoreStreak[hint.category] = 0
        // Clearing the ignored total here means acceptanceRate and counts only see ignores since
        // the last acceptance, not lifetime ignores.
        ignored[hint.category] = 0
        suppressedUntil.remove(hint.category)
      }
      HintResponse.REJECTED -> {
        rejected[hint.category] = (rejected[hint.category] ?: 0) + 1
        ignoreStreak[hint.category] = 0
        // Suppression is measured from the hint's creation time, not the call time, so a late
        // record shortens the remaining window.
        suppressedUntil[hint.category] = hint.createdAtMs + REJECT_SUPPRESSION_MS
      }
      HintResponse.IGNORED -> {
        val streak = (ignoreStreak[hint.category] ?: 0) + 1
        ignoreStreak[hint.category] = streak
        ignored[hint.category] = (ignored[hint.category] ?: 0) + 1
        // Example with a limit of 3: the third consecutive ignore of a hint created at T
        // suppresses the category until T + 3,600,000 ms and restarts the streak at zero.
        if (streak >= config.ignoreStreakLimit) {
          suppressedUntil[hint.category] = hint.createdAtMs + IGNORE_SUPPRESSION_MS
          ignoreStreak[hint.category] = 0
        }
      }
    }
    // Any recorded response, not only a spoken hint, marks the appointment key as announced, so
    // canAnnounceAppointment returns false for it afterwards.
    if (hint.category == HintCategory.APPOINTMENT) announcedAppointments.add(hint.key)
  }

  /** Call when a hint was actually spoken (so cooldowns/budget count). */
  fun noteSpoken(hint: Hint) {
    recentHints.addLast(hint.createdAtMs)
    // Entries exactly one hour old stay: at createdAtMs 3,600,000 an entry at 0 differs by
    // 3,600,000, which is not greater, so it is kept.
    while (recentHints.isNotEmpty() && hint.createdAtMs - recentHints.first() > 3_600_000L) {
      recentHints.removeFirst()
    }
    when (hint.category) {
      HintCategory.PAUSE -> lastPauseAtMs = hint.createdAtMs
      HintCategory.WEATHER -> lastWeatherAtMs = hint.createdAtMs
      HintCategory.APPOINTMENT -> announcedAppointments.add(hint.key)
      HintCategory.OBSERVATION -> announcedObservations[hint.key] = hint.createdAtMs
    }
  }

  /** True if another hint may be spoken now under the hourly budget. */
  fun withinHourlyBudget(nowMs: Long, maxPerHour: Int): Boolean {
    // Same pruning relative to nowMs, so only hints from the last hour count; with maxPerHour 0
    // the result is always false.
    while (recentHints.isNotEmpty() && nowMs - recentHints.first() > 3_600_000L) {
      recentHints.removeFirst()
    }
    return recentHints.size < maxPerHour
  }

  /**
   * The cooldown comes from the config argument, not the one stored by updateConfig.
   */
  fun pauseDue(nowMs: Long, config: AutonomyConfig): Boolean {
    if (isSuppressed(HintCategory.PAUSE, nowMs)) return false
    val lastPause = lastPauseAtMs
    return if (lastPause == Long.MIN_VALUE) true else nowMs - lastPause >= config.pauseCooldownMs
  }

  fun weatherDue(nowMs: Long): Boolean {
    if (isSuppressed(HintCategory.WEATHER, nowMs)) return false
    val last = lastWeatherAtMs
    return if (last == Long.MIN_VALUE) true else nowMs - last >= WEATHER_COOLDOWN_MS
  }

  fun canAnnounceAppointment(key: String): Boolean = key !in announcedAppointments

  fun observationDue(nowMs: Long, subject: String): Boolean {
    if (isSuppressed(HintCategory.OBSERVATION, nowMs)) return false
    // The lookup adds an "obs:" prefix, so it only matches observations whose hint key was stored
    // by noteSpoken in that form.
    val last = announcedObservations["obs:$subject"]
    return last == null || nowMs - last >= 3_600_000L
  }

  fun isSuppressed(category: HintCategory, nowMs: Long): Boolean {
    val until = suppressedUntil[category] ?: return false
    // Expired windows are removed here, so this check also mutates state.
    if (nowMs >= until) {
      suppressedUntil.remove(category)
      return false
    }
    return true
  }

  /** Acceptance rate over all recorded responses, or null if no data yet. */
  fun acceptanceRate(category: HintCategory): Float? {
    val a = accepted[category] ?: 0
    val r = rejected[category] ?: 0
    val i = ignored[category] ?: 0
    val total = a + r + i
    return if (total == 0) null else a.toFloat() / total
  }

  fun counts(category: HintCategory): Triple<Int, Int, Int> =
    Triple(accepted[category] ?: 0, rejected[category] ?: 0, ignored[category] ?: 0)

  fun reset() {
    accepted.clear()
    ignored.clear()
    rejected.clear()
    ignoreStreak.clear()
    recentHints.clear()
    lastPauseAtMs = Long.MIN_VALUE
    lastWeatherAtMs = Long.MIN_VALUE
    announcedAppointments.clear()
    announcedObservations.clear()
    suppressedUntil.clear()
  }

  companion object {
    const val WEATHER_COOLDOWN_MS: Long = 3_600_000L
    const val IGNORE_SUPPRESSION_MS: Long = 3_600_000L
    const val REJECT_SUPPRESSION_MS: Long = 7_200_000L
  }
}
