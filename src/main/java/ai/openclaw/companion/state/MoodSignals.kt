package ai.openclaw.companion.state

// Contextual signals for Clawy's face mood — see MoodPolicy.
data class MoodSignals(
  val minuteOfDay: Int = 12 * 60,
  val nightMode: Boolean = false,
  val recentInteractions: Int = 0,
  val thermalStatus: Int = 0,
  val taskFailed: Boolean = false,
)
