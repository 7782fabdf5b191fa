package ai.openclaw.companion

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

/** Unregisters the ambient light listener when the effect is disposed. */
class SensorListenerDisposer(
  private val manager: SensorManager,
  private val listener: AmbientLightListener,
) : DisposableEffectResult {
  override fun dispose() {
    // Removes this listener from every sensor it was registered for.
    manager.unregisterListener(listener)
  }
}
