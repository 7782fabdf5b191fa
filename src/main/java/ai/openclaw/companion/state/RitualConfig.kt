package ai.openclaw.companion.state

import java.time.DayOfWeek

/**
 * Konfigurierbare Rituale. Alle Zeitgrenzen als „Minuten seit Mitternacht".
 */
data class RitualConfig(
  /** V-01 greift in diesem Fenster (06:00–11:00). */
  val morningFromMinute: Int = 360,
  val morningUntilMinute: Int = 660,
  /** F-01 greift ab hier bis 23:00. */
  val feierabendFromMinute: Int = 17 * 60,
  val feierabendUntilMinute: Int = 23 * 60,
  /** Schwelle für die Abwesenheit in Minuten. */
  val absenceThresholdMinutes: Long = 120,
  /** Werktage → Feierabend-Fenster. */
  val workdays: Set<DayOfWeek> =
    setOf(
      DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
      DayOfWeek.THURSDAY, DayOfWeek.FRIDAY,
    ),
  /** Auch am Wochenende morgens V-01. */
  val weekendMorning: Boolean = true,
) {
  /**
   * Only days in workdays qualify here, regardless of weekendMorning.
   */
  fun isFeierabendDay(day: DayOfWeek): Boolean = day in workdays

  /**
   * With weekendMorning set, every day qualifies; otherwise workdays alone decides.
   */
  fun isMorningDay(day: DayOfWeek): Boolean = weekendMorning || day in workdays
}
