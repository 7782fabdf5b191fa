package ai.openclaw.companion.voice

import kotlin.collections.ArrayDeque

/**
 * Bounded queue for the native realtime playback path. Holds decoded raw PCM (24 kHz s16le mono)
 * waiting to be drained by the player.
 *
 * Memory stays bounded: up to [capacityBytes] of queued audio. If a response streams faster than
 * it is played, the oldest queued frame is dropped rather than growing without bound.
 */
class PlaybackQueue(
  sampleRateHz: Int = PcmFormat.SAMPLE_RATE_HZ,
  /** Map the capacity to live audio, not an exact byte count. */
  capacitySeconds: Int = DEFAULT_CAPACITY_SECONDS,
) {
  private val lock = Any()
  private val pending: ArrayDeque<ByteArray> = ArrayDeque()
  private var pendingBytes = 0
  private val stats = AudioStats()

  /** Largest number of bytes the queue may hold before it starts dropping frames. */
  val capacityBytes: Int = sampleRateHz * PcmFormat.BYTES_PER_SAMPLE * capacitySeconds

  val size: Int
    get() = synchronized(lock) { pending.size }

  val bytes: Int
    get() = synchronized(lock) { pendingBytes }

  val isEmpty: Boolean
    get() = synchronized(lock) { pending.isEmpty() }

  /**
   * Returns the same live instance every time, not a snapshot.
   */
  fun stats(): AudioStats = stats

  /** Appends a decoded raw PCM frame; drops oldest frames if over capacity. Returns dropped count. */
  fun enqueue(pcm: ByteArray): Int {
    // An empty frame is ignored and is not counted as received.
    if (pcm.isEmpty()) return 0
    var dropped = 0
    synchronized(lock) {
      // The loop stops once the queue is empty, so a single frame larger than capacity is still
      // queued and can push bytes above capacityBytes.
      while (pendingBytes + pcm.size > capacityBytes && pending.isNotEmpty()) {
        val oldest = pending.removeFirst()
        pendingBytes -= oldest.size
        stats.framesDropped.incrementAndGet()
        dropped += 1
      }
      pending.addLast(pcm)
      pendingBytes += pcm.size
      stats.framesReceived.incrementAndGet()
    }
    return dropped
  }

  /**
   * Removing a frame does not count it as played. The player calls notePlayed separately.
   */
  fun poll(): ByteArray? =
    synchronized(lock) {
      val frame = pending.removeFirstOrNull() ?: return null
      pendingBytes -= frame.size
      frame
    }

  /** Counts a frame actually handed to the player. */
  fun notePlayed() {
    stats.framesPlayed.incrementAndGet()
  }

  /** Drops all queued audio. Returns bytes cleared. */
  fun clear(): Int =
    synchronized(lock) {
      val cleared = pendingBytes
      pending.clear()
      pendingBytes = 0
      cleared
    }

  companion object {
    const val DEFAULT_CAPACITY_SECONDS = 30
  }
}
