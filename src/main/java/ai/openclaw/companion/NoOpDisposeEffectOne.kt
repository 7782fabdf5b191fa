package ai.openclaw.companion

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal result for an effect that holds nothing to clean up.
 */
private class NoOpDisposeEffectOne : DisposableEffectResult {
  override fun dispose() = Unit
}
