package ai.openclaw.companion

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal result for an effect that holds no resources to release.
 */
private class NoOpDisposeEffectTwo : DisposableEffectResult {
  override fun dispose() = Unit
}
