package ai.openclaw.companion

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal result for an effect that holds nothing to clean up: no resources to release.
 */
private class NoOpDisposeEffect : DisposableEffectResult {
  override fun dispose() = Unit
}
