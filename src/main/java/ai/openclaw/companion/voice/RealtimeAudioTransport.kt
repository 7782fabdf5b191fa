package ai.openclaw.companion.voice

/**
 * Audio I/O for a realtime conversation: microphone capture plus a playback queue.
 */
interface RealtimeAudioTransport {
  fun stats(): AudioStats
  val isPlaying: Boolean

  /** Starts capture, delivering PCM frames to [onFrame]. */
  fun start(onFrame: (samples: ShortArray, count: Int) -> Unit): Boolean

  fun stop()

  /** Queues raw PCM payload (PCM S16LE 24 kHz mono). */
  fun play(pcm: ByteArray)
  val hasPendingPlayback: Boolean

  /** Waits until queued output has finished, bounded by a timeout. */
  suspend fun drainPlayback(timeoutMs: Long)

  fun flush()
}
