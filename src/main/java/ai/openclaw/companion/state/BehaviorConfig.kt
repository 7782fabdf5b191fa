package ai.openclaw.companion.state

/**
 * Timing knobs for the companion state machine.
 *
 * @property dreamingAfterMs Inactivity before the companion goes into DREAMING.
 * @property sleepingAfterMs Inactivity before the companion falls asleep.
 *           Must be longer than [dreamingAfterMs].
 * @property realtimeIdleCloseMs Idle time before the realtime session closes.
 * @property attentiveHoldMs How long the attentive state is held.
 * @property alarmResumeHoldMs Hold period after an alarm change.
 * @property standByClockAtNight When true, STAND_BY shows a clock at night.
 */
data class BehaviorConfig(
  val dreamingAfterMs: Long = 5 * 60_000L,
  val sleepingAfterMs: Long = 15 * 60_000L,
  val realtimeIdleCloseMs: Long = 60_000L,
  val attentiveHoldMs: Long = 20_000L,
  val alarmResumeHoldMs: Long = 10_000L,
  val standByClockAtNight: Boolean = true,
) {
  /**
   * The checks also run on copy(), so a bad value throws IllegalArgumentException wherever a
   * config is built.
   */
  init {
    require(dreamingAfterMs > 0) { "dreamingAfterMs must be positive" }
    // The strict inequality keeps DREAMING reachable before sleep. Equal values are rejected.
    require(sleepingAfterMs > dreamingAfterMs) {
      "sleepingAfterMs ($sleepingAfterMs) must exceed dreamingAfterMs ($dreamingAfterMs)"
    }
    require(realtimeIdleCloseMs >= 0) { "realtimeIdleCloseMs must not be negative" }
    require(attentiveHoldMs >= 0) { "attentiveHoldMs must not be negative" }
    require(alarmResumeHoldMs >= 0) { "alarmResumeHoldMs must not be negative" }
  }

  companion object {
    /**
     * One shared instance; all properties are vals, so it cannot change.
     */
    val DEFAULT = BehaviorConfig()
  }
}
