package ai.openclaw.companion.widgets

/**
 * Naechster Termin als Quick-Action-Info: Titel, Start und optionales Ende.
 */
data class Appointment(
  val title: String,
  val startMs: Long,
  val endMs: Long? = null,
  val allDay: Boolean = false,
)
