/*
 * Events fed to BehaviorRules.next, each stamped with atMs, which next uses as the only clock for
 * activity and state timestamps. Ritual carries an id, Alarm a title, and Motion a MotionState
 * plus a wake flag defaulting to false.
 */
package ai.openclaw.companion.state

import ai.openclaw.companion.camera.MotionState

sealed class BehaviorEvent {
    abstract val atMs: Long

    data class Startup(override val atMs: Long) : BehaviorEvent()
    data class Tick(override val atMs: Long) : BehaviorEvent()
    data class Ritual(override val atMs: Long, val id: String) : BehaviorEvent()
    data class RitualDone(override val atMs: Long) : BehaviorEvent()
    data class Motion(
        override val atMs: Long,
        val state: MotionState,
        val wake: Boolean = false,
    ) : BehaviorEvent()
    data class Speech(override val atMs: Long) : BehaviorEvent()
    data class WakeWord(override val atMs: Long) : BehaviorEvent()
    data class Touch(override val atMs: Long) : BehaviorEvent()
    data class Alarm(override val atMs: Long, val title: String) : BehaviorEvent()
    data class AlarmDone(override val atMs: Long) : BehaviorEvent()
}
