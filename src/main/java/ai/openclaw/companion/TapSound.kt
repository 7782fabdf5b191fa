package ai.openclaw.companion

import android.media.AudioManager
import android.media.ToneGenerator

/** A short synthesized "tap" via ToneGenerator; failures to create or play the tone are ignored. */
class TapSound {
  private val tone: ToneGenerator? =
    runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 18) }.getOrNull()

  fun tick() {
    // A 45 ms beep.
    runCatching { tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 45) }
  }

  fun release() {
    runCatching { tone?.release() }
  }
}
