package ai.openclaw.companion.voice

/**
 * Placeholder for a Porcupine wake-word detector. It stays inert: [start] reports failure and
 * [acceptAudio] ignores its input. [emit] delivers a detection to the registered listener.
 */
class PorcupineWakeWordDetector(
  private val accessKey: String?,
  private val keywordAssets: Map<String, String> = emptyMap(),
) : WakeWordDetector {
  private var listener: ((WakeWord) -> Unit)? = null
  /**
   * This does not change start, which returns false even when configured.
   */
  val isConfigured: Boolean get() = !accessKey.isNullOrBlank() && keywordAssets.isNotEmpty()

  override fun start(): Boolean = false

  override fun stop() = Unit

  override fun close() = Unit

  override fun setOnDetected(listener: (WakeWord) -> Unit) {
    this.listener = listener
  }

  override fun acceptAudio(samples: ShortArray, count: Int) = Unit

  /**
   * The listener runs on the caller's thread. Nothing happens if no listener has been set.
   */
  internal fun emit(keyword: String, confidence: Float) {
    listener?.invoke(
      WakeWord(
        phrase = keyword,
        confidence = confidence,
        detectedAtMs = System.currentTimeMillis(),
      ),
    )
  }
}
