/*
 * Computes the next companion snapshot from the current one and a single event, with no side
 * effects. next first handles speaking snapshots, then dispatches by event type to wake, tick,
 * transition or dismissed, all of which build their answer through result. Time comes only from
 * event.atMs, so equal inputs give equal outputs. lastActivityMs drives the tick timeouts, while
 * stateSinceMs marks entry into the current state.
 */
package ai.openclaw.companion.state

import ai.openclaw.companion.camera.MotionState
import ai.openclaw.companion.face.Mood

/** Deterministic rules for the companion behavior state machine. */
object BehaviorRules {
    fun next(
        current: CompanionSnapshot,
        event: BehaviorEvent,
        config: BehaviorConfig = BehaviorConfig.DEFAULT,
    ): BehaviorSnapshotResult {
        val now = event.atMs
        // Evaluated when needed, so a repeated Alarm while already in ALARM keeps the original
        // stateSinceMs instead of restarting the time spent there.
        val firstEntryToAlarm = { current.state != CompanionState.ALARM }

        // Tick is swallowed here too, so no timeout fires while speaking. Ending speech stamps
        // stateSinceMs and lastActivityMs, restarting the idle count, unlike the non-speaking
        // RitualDone branch below, which only clears the flag.
        if (current.speaking) {
            return when (event) {
                // While speaking, only speech end and alarm events change the snapshot.
                is BehaviorEvent.RitualDone -> result(
                    current.copy(speaking = false, stateSinceMs = now, lastActivityMs = now),
                    transition = null,
                )
                is BehaviorEvent.AlarmDone -> dismissed(current, now, speaking = false)
                is BehaviorEvent.Alarm -> result(
                    current.copy(
                        state = CompanionState.ALARM,
                        stateSinceMs = if (firstEntryToAlarm()) now else current.stateSinceMs,
                        lastActivityMs = now,
                        reason = WakeTrigger.ALARM,
                        speaking = true,
                    ),
                    transition = WakeTrigger.ALARM,
                )
                else -> result(current, transition = null)
            }
        }

        // Outside speaking, an Alarm enters ALARM from any state and sets speaking, which routes
        // later events through the branch above.
        return when (event) {
            is BehaviorEvent.Alarm -> result(
                current.copy(
                    state = CompanionState.ALARM,
                    stateSinceMs = if (firstEntryToAlarm()) now else current.stateSinceMs,
                    lastActivityMs = now,
                    reason = WakeTrigger.ALARM,
                    speaking = true,
                ),
                transition = WakeTrigger.ALARM,
            )

            is BehaviorEvent.Ritual -> {
                // A Ritual while already AUFMERKSAM keeps the entry time and the earlier reason
                // and reports no transition. In both cases speaking becomes true, so events pass
                // through the speaking branch until RitualDone.
                val alreadyAttentive = current.state == CompanionState.AUFMERKSAM
                result(
                    current.copy(
                        state = CompanionState.AUFMERKSAM,
                        stateSinceMs = if (alreadyAttentive) current.stateSinceMs else now,
                        lastActivityMs = now,
                        reason = if (alreadyAttentive) current.reason else WakeTrigger.RITUAL,
                        speaking = true,
                    ),
                    transition = if (alreadyAttentive) null else WakeTrigger.RITUAL,
                )
            }

            is BehaviorEvent.WakeWord -> wake(current, now, WakeTrigger.WAKE_WORD, CompanionState.AUFMERKSAM)
            is BehaviorEvent.Speech -> wake(current, now, WakeTrigger.SPEECH, CompanionState.AUFMERKSAM)
            is BehaviorEvent.Touch -> wake(current, now, WakeTrigger.TOUCH, CompanionState.AUFMERKSAM)

            is BehaviorEvent.Startup -> result(
                current.copy(lastActivityMs = now, reason = WakeTrigger.STARTUP),
                transition = null,
            )

            is BehaviorEvent.Motion -> when {
                // STILL and IDLE readings never count as activity, so they neither wake the
                // companion nor delay its timeouts.
                event.state == MotionState.STILL || event.state == MotionState.IDLE ->
                    result(current, transition = null)
                // Motion wakes SCHLAFEND or TRÄUMEND only as far as WACH. Waking from SCHLAFEND
                // sets mood TIRED, while waking from TRÄUMEND keeps the current mood.
                current.state == CompanionState.SCHLAFEND || current.state == CompanionState.TRÄUMEND -> result(
                    current.copy(
                        state = CompanionState.WACH,
                        stateSinceMs = now,
                        lastActivityMs = now,
                        reason = WakeTrigger.MOTION,
                        mood = if (current.state == CompanionState.SCHLAFEND) Mood.TIRED else current.mood,
                    ),
                    transition = WakeTrigger.MOTION,
                )
                // In other states, motion only refreshes lastActivityMs, which postpones the next
                // tick timeout.
                event.state == MotionState.MOTION || event.state == MotionState.WAKE ->
                    result(current.copy(lastActivityMs = now), transition = null)
                else -> result(current, transition = null)
            }

            is BehaviorEvent.AlarmDone -> dismissed(current, now, speaking = false)
            is BehaviorEvent.RitualDone -> result(
                current.copy(speaking = false),
                transition = null,
            )

            is BehaviorEvent.Tick -> tick(current, now, config)
        }
    }

    private fun tick(current: CompanionSnapshot, now: Long, config: BehaviorConfig): BehaviorSnapshotResult {
        // Idle time counts from lastActivityMs, which transition leaves unchanged, so the
        // thresholds add up. Example: last activity at 0, dreamingAfterMs 5000 and sleepingAfterMs
        // 8000. A tick at 5000 gives TRÄUMEND, and a tick at 8000 gives SCHLAFEND, only 3000 ms
        // later.
        val idle = now - current.lastActivityMs
        return when (current.state) {
            CompanionState.AUFMERKSAM -> {
                if (idle >= config.attentiveHoldMs) {
                    // The null trigger clears reason, so the caller sees no transition even though
                    // the state changes.
                    transition(current, CompanionState.WACH, now, trigger = null)
                } else {
                    result(current, transition = null)
                }
            }
            CompanionState.WACH -> {
                if (idle >= config.dreamingAfterMs) {
                    transition(current, CompanionState.TRÄUMEND, now, WakeTrigger.TIMEOUT)
                } else {
                    result(current, transition = null)
                }
            }
            CompanionState.TRÄUMEND -> {
                if (idle >= config.sleepingAfterMs) {
                    transition(current, CompanionState.SCHLAFEND, now, WakeTrigger.TIMEOUT, Mood.TIRED)
                } else {
                    result(current, transition = null)
                }
            }
            // Ticks never move the companion out of SCHLAFEND.
            CompanionState.SCHLAFEND -> result(current, transition = null)
            // Alarm is not cycled by periodic timers. AlarmDone dismisses it.
            CompanionState.ALARM -> result(current, transition = null)
        }
    }

    /**
     * In the target state, a wake event only refreshes activity and reports nothing. Otherwise it
     * enters the target with the trigger as reason and resets mood to Mood.DEFAULT, which drops a
     * TIRED mood left by sleeping.
     */
    private fun wake(
        current: CompanionSnapshot,
        now: Long,
        trigger: WakeTrigger,
        target: CompanionState,
    ): BehaviorSnapshotResult =
        if (current.state == target) {
            result(current.copy(lastActivityMs = now), transition = null)
        } else {
            result(
                current.copy(
                    state = target,
                    stateSinceMs = now,
                    lastActivityMs = now,
                    reason = trigger,
                    mood = Mood.DEFAULT,
                ),
                transition = trigger,
            )
        }

    /**
     * Changes the state without touching lastActivityMs, so tick timeouts keep counting from the
     * last real activity. The mood stays the same unless one is given.
     */
    private fun transition(
        current: CompanionSnapshot,
        target: CompanionState,
        now: Long,
        trigger: WakeTrigger?,
        mood: Mood = current.mood,
    ): BehaviorSnapshotResult =
        result(
            current.copy(
                state = target,
                stateSinceMs = now,
                reason = trigger,
                mood = mood,
            ),
            transition = trigger,
        )

    /**
     * Lands in WACH with reason DISMISSED from whatever state is current.
     */
    private fun dismissed(current: CompanionSnapshot, now: Long, speaking: Boolean): BehaviorSnapshotResult =
        result(
            current.copy(
                state = CompanionState.WACH,
                stateSinceMs = now,
                lastActivityMs = now,
                reason = WakeTrigger.DISMISSED,
                speaking = speaking,
            ),
            transition = WakeTrigger.DISMISSED,
        )

    private fun result(snapshot: CompanionSnapshot, transition: WakeTrigger?): BehaviorSnapshotResult =
        BehaviorSnapshotResult(snapshot, transition)
}
