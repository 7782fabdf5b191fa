package ai.openclaw.companion.state

import java.time.ZonedDateTime

/** Datenquelle für die Sprech-Zeilen der Rituale. */
interface RitualContext {
  suspend fun openTodoCount(): Int?

  suspend fun openTodoLine(): String?

  /** Zeile zum nächsten Termin. */
  suspend fun nextAppointmentLine(): String?

  suspend fun weatherLine(): String?

  /** Kalender von morgen; standardmäßig null für morgen, sonst der nächste Termin. */
  suspend fun nextAppointmentLine(tomorrow: Boolean): String? =
    if (tomorrow) null else nextAppointmentLine()

  /** „jetzt". */
  fun now(): ZonedDateTime
}
