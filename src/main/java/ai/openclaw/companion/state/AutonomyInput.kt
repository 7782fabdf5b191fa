package ai.openclaw.companion.state

/** Per-tick snapshot of the signals the policy needs. */
data class AutonomyInput(
  val nowMs: Long,
  val minuteOfDay: Int,
  val userPresent: Boolean,
  val sessionDurationMs: Long?,
  val nextAppointment: AppointmentInfo?,
  val weather: WeatherHintData?,
  val state: CompanionState,
  val observations: List<String> = emptyList(),
)
