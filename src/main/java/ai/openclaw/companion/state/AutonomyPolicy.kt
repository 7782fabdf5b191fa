package ai.openclaw.companion.state

/**
 * Turns sensor facts into at most one spoken hint.
 *
 * Callers assemble an [AutonomyInput]; the policy answers with a
 * [AutonomyDecision] that is either a hint to speak or a reason why nothing
 * should happen right now.
 *
 * Priority order, highest first:
 *  1. imminent appointment (may speak during quiet hours if allowed at night)
 *  2. seated too long break reminder
 *  3. rain soon
 *  4. gentle observation
 *
 * Everything else silently says no: quiet hours, resting, nobody home, and
 * the hourly budget.
 */
object AutonomyPolicy {

  /**
   * Gates run in order and the first match wins, so an hourly budget that is used up silences even
   * an appointment.
   */
  fun decide(
    input: AutonomyInput,
    config: AutonomyConfig,
    stats: HintStats,
    enabled: Boolean = true,
  ): AutonomyDecision {
    if (!enabled) return AutonomyDecision(hint = null, reason = "autonomy disabled")
    if (!input.userPresent) return AutonomyDecision(hint = null, reason = "nobody present")
    if (!stats.withinHourlyBudget(input.nowMs, config.maxHintsPerHour)) {
      return AutonomyDecision(hint = null, reason = "hourly budget")
    }

    val quiet = config.isQuiet(input.minuteOfDay)

    // 1) Appointment reminder — may cut through quiet hours when allowed at
    //    night, but only for an appointment within the lead time.
    val appointmentAllowed = (!quiet || HintCategory.APPOINTMENT in config.allowedAtNight) &&
      HintCategory.APPOINTMENT !in config.disabled
    val appointment = input.nextAppointment
    // The key joins title and start time, so a moved or renamed appointment counts as a new one
    // for canAnnounceAppointment.
    if (appointment != null && appointmentAllowed && stats.canAnnounceAppointment(appointment.id())) {
      // Division truncates toward zero, so a start 30 s in the past gives 0 and still speaks "in 0
      // Minuten". A start 90 s ahead gives 1.
      val minutesUntil = ((appointment.startMs - input.nowMs) / 60_000L).toInt()
      // The range includes both ends. A 15-minute lead accepts 0..15.
      if (minutesUntil in 0..(config.appointmentLeadMs / 60_000L).toInt()) {
        return AutonomyDecision(
          hint = Hint(
            category = HintCategory.APPOINTMENT,
            speech = "Termin in $minutesUntil Minuten: ${appointment.title}",
            createdAtMs = input.nowMs,
            key = appointment.id(),
          ),
        )
      }
    }

    // Everything below is gated to waking hours and an awake companion.
    if (quiet) return AutonomyDecision(hint = null, reason = "quiet hours")
    if (input.state.isResting) return AutonomyDecision(hint = null, reason = "resting")

    // 2) Break after sitting a long session in a row.
    val duration = input.sessionDurationMs
    // sessionIsSitting already rejects null; the trailing null check lets duration be passed to
    // formatDuration as Long.
    if (config.isCategoryEnabled(HintCategory.PAUSE) &&
      input.state == CompanionState.WACH &&
      sessionIsSitting(duration, config) &&
      stats.pauseDue(input.nowMs, config) &&
      duration != null
    ) {
      return AutonomyDecision(
        hint = Hint(
          category = HintCategory.PAUSE,
          speech = "Du sitzt schon ${formatDuration(duration)}, kurze Pause?",
          createdAtMs = input.nowMs,
          key = "pause",
        ),
      )
    }

    // 3) Rain soon.
    if (config.isCategoryEnabled(HintCategory.WEATHER)) {
      val weather = input.weather
      val raining = weather != null &&
        weather.rainProbabilitySoon >= config.rainProbabilityThreshold &&
        (weather.rainInHours ?: config.rainLeadHours) <= config.rainLeadHours
      if (raining && stats.weatherDue(input.nowMs)) {
        val text = weather?.description?.takeIf { it.isNotBlank() } ?: "Es regnet gleich"
        return AutonomyDecision(
          hint = Hint(
            category = HintCategory.WEATHER,
            speech = text,
            createdAtMs = input.nowMs,
            key = "weather:${input.minuteOfDay / 180}",
          ),
        )
      }
    }

    // 4) A gentle remark about what is observed.
    if (config.isCategoryEnabled(HintCategory.OBSERVATION)) {
      // Only the first non-blank observation is tried. If it is not due, later ones are skipped
      // this round.
      val observation = input.observations.firstOrNull { it.isNotBlank() }
      if (observation != null && stats.observationDue(input.nowMs, observation)) {
        return AutonomyDecision(
          hint = Hint(
            category = HintCategory.OBSERVATION,
            speech = observation,
            createdAtMs = input.nowMs,
            key = "obs:$observation",
          ),
        )
      }
    }

    return AutonomyDecision(hint = null, reason = "nothing due")
  }

  /** Human friendly session length for speech, e.g. "2 Std 30 Min". */
  fun formatDuration(ms: Long): String {
    // Truncates to whole minutes, e.g. 9_000_000 ms is 150 min, giving "2 Std 30 Min".
    val totalMinutes = (ms / 60_000L).toInt()
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return when {
      hours <= 0 -> "$minutes Min"
      minutes == 0 -> "$hours Std"
      else -> "$hours Std $minutes Min"
    }
  }

  /**
   * Whether an unbroken session has lasted long enough to count as "seated" —
   * past the startup grace period and at least the break-reminder threshold.
   */
  fun sessionIsSitting(sessionDurationMs: Long?, config: AutonomyConfig): Boolean {
    if (sessionDurationMs == null) return false
    // Both thresholds must pass, so the larger of grace and pauseAfterMs is the real limit.
    if (sessionDurationMs < config.sessionStartGraceMs) return false
    return sessionDurationMs >= config.pauseAfterMs
  }

  private fun AppointmentInfo.id(): String = "$title@$startMs"
}
