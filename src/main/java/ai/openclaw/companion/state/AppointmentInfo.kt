package ai.openclaw.companion.state

/** Bevorstehender Termin. */
data class AppointmentInfo(val title: String, val startMs: Long)
