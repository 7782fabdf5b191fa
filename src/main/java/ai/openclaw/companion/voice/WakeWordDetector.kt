package ai.openclaw.companion.voice

/**
 * Engine-agnostischer Wake-Word-Trigger: Implementierungen sind austauschbar
 * und melden Treffer ueber den Listener aus [setOnDetected].
 */
interface WakeWordDetector : AutoCloseable {
  fun setOnDetected(listener: (WakeWord) -> Unit)
  /**
   * The Boolean reports whether the engine actually started.
   */
  fun start(): Boolean
  fun stop()

  /**
   * Raw-PCM16-Audio pushen; [count] gibt an, wie viele Samples aus
   * [samples] gelten.
   */
  fun acceptAudio(samples: ShortArray, count: Int)
}
