/*
 * Pairs the new snapshot with the trigger of any reported change.
 */
package ai.openclaw.companion.state

data class BehaviorSnapshotResult(
    val snapshot: CompanionSnapshot,
    val transition: WakeTrigger?,
)
