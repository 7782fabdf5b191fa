/*
 * Bridges realtime audio onto a mic capture stream and a playback queue that run side by side.
 * start builds capture from the frame callback and starts playback only once capture succeeds;
 * stop releases both.
 */
package ai.openclaw.companion.voice

import kotlinx.coroutines.delay

/**
 * Phone/tablet [RealtimeAudioTransport]: mic capture through [AudioStream] running alongside
 * [AudioPlayback], so mic audio keeps streaming upstream while playback is active.
 */
class AndroidRealtimeAudioTransport(
  private val playback: AudioPlayback = AudioPlayback(),
) : RealtimeAudioTransport {
  private var capture: AudioStream? = null

  /**
   * If capture fails to start, capture is cleared and playback is left unstarted.
   */
  override fun start(onFrame: (ShortArray, Int) -> Unit): Boolean {
    val stream = AudioStream(onFrame = onFrame)
    capture = stream
    val started = stream.start()
    if (!started) {
      capture = null
      return false
    }
    playback.start()
    return true
  }

  override fun play(pcm: ByteArray) = playback.enqueue(pcm)

  override fun flush() { playback.stopAndFlush() }

  /**
   * Polls every 20 ms until playback is idle with nothing queued, or the deadline passes; a
   * timeout just returns.
   */
  override suspend fun drainPlayback(timeoutMs: Long) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while ((playback.isPlaying || playback.hasPending) && System.currentTimeMillis() <= deadline) {
      delay(20)
    }
  }

  override val isPlaying: Boolean
    get() = playback.isPlaying

  override val hasPendingPlayback: Boolean
    get() = playback.hasPending

  override fun stop() {
    capture?.release()
    capture = null
    playback.release()
  }

  // Merge the capture-side counters (frames captured/sent/dropped-on-send) with the playback-side
  // ones (frames received/played, frames dropped by playback).
  override fun stats(): AudioStats {
    // Before start or after stop, capture is null, so playback stats are returned unchanged.
    val c = capture?.stats()
    val p = playback.stats()
    if (c == null) return p
    return AudioStats().also { m ->
      m.framesCaptured.set(c.framesCaptured.get())
      m.framesSent.set(c.framesSent.get())
      // Drops from both sides add up, e.g. 3 dropped on send plus 2 by playback reports 5.
      m.framesDropped.set(c.framesDropped.get() + p.framesDropped.get())
      m.framesPlayed.set(p.framesPlayed.get())
      m.framesReceived.set(p.framesReceived.get())
      m.bytesInFlight.set(c.bytesInFlight.get())
      m.inputLevelDb = c.inputLevelDb
    }
  }
}
