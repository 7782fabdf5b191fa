package ai.openclaw.companion

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/** Stops the coordinator when the lifecycle stops or the effect is disposed. */
class StopOrDisposeEffect(
  scope: LifecycleStartStopEffectScope,
  private val coordinator: CompanionCoordinator,
) : LifecycleStopOrDisposeEffectResult {
  /**
   * Runs when the lifecycle stops or the effect leaves composition, pairing the start.
   */
  override fun runStopOrDisposeEffect() {
    coordinator.stop()
  }
}
