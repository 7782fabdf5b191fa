package ai.openclaw.companion.widgets

import java.time.Instant
import java.time.ZoneId

/**
 * Einstellungen, aus denen [ClockModel.isStandby] ermittelt, ob das Widget
 * gerade im Standby ist.
 */
data class StandbyPolicy(
  val alwaysOn: Boolean,
  val nightModeEnabled: Boolean,
  /** Minuten seit Mitternacht. */
  val nightStartMinute: Int,
  val nightEndMinute: Int,
  val faceSleeping: Boolean = false,
) {
  /**
   * This only forwards the fields positionally, so keep their order in step with the
   * ClockModel.isStandby parameters.
   */
  fun isStandby(instant: Instant, zone: ZoneId): Boolean =
    ClockModel.isStandby(
      instant,
      zone,
      alwaysOn,
      nightModeEnabled,
      nightStartMinute,
      nightEndMinute,
      faceSleeping,
    )
}
