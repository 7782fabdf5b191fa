package ai.openclaw.companion

import androidx.compose.runtime.DisposableEffectResult

/** Releases the tap generator when the effect is disposed. */
class TapSoundDisposer(private val tapSound: TapSound) : DisposableEffectResult {
  override fun dispose() {
    // TapSound.release ignores any failure from the tone generator.
    tapSound.release()
  }
}
