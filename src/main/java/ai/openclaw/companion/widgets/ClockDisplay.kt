/*
 * Holds preformatted clock strings, optional alarm and appointment labels and a standby flag,
 * deriving display labels from them.
 */
package ai.openclaw.companion.widgets

/**
 * Clock display — pure, unit-testable model without android.* types.
 */
data class ClockDisplay(
  val hour: String,
  val minute: String,
  val second: Int,
  val dateLabel: String,
  val nextAlarmLabel: String? = null,
  val nextAppointmentLabel: String? = null,
  val standby: Boolean = false,
) {
  /**
   * Joins hour and minute as given, so any padding must already be in them.
   */
  val timeLabel: String get() = "$hour:$minute"
  /**
   * Left-pads to two digits, so 7 becomes "07".
   */
  val secondsLabel: String get() = second.toString().padStart(2, '0')
}
