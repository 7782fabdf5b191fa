/*
 * Buffers outgoing audio chunks between a producer calling offer and a sender polling take,
 * bounded by a byte budget that evicts the oldest chunks first. Every change to the chunks and
 * byte count happens under one lock and updates the shared AudioStats.
 */
package ai.openclaw.companion.voice

/**
 * Bounded upstream byte queue: PCM frames arriving faster than they can be sent drop from
 * the OLDEST end first. Latency is the constraint — a stale chunk is worth less than the
 * newest audio.
 */
class AudioSendQueue(
  /** Byte capacity; ~3 s of 24 kHz PCM16 mono by default. */
  private val capacityBytes: Int = PcmFormat.SEND_QUEUE_CAPACITY_BYTES,
) {
  private val lock = Any()
  private val chunks = ArrayDeque<ByteArray>()
  private var queuedBytes = 0
  private val stats = AudioStats()
  @Volatile private var closed = false

  val size: Int
    get() = synchronized(lock) { chunks.size }

  val pendingBytes: Int
    get() = synchronized(lock) { queuedBytes }

  fun stats(): AudioStats = stats

  /** Enqueue; drops oldest chunks beyond capacity. Returns true when nothing was dropped. */
  fun offer(chunk: ByteArray): Boolean {
    // After close, or for an empty chunk, nothing is queued and true is still returned.
    if (closed || chunk.isEmpty()) return true
    synchronized(lock) {
      var clean = true
      // Example with the default 144000-byte budget: 142000 queued plus a 4800-byte chunk is over
      // budget, so the oldest 4800-byte chunk goes and 142000 remain. A chunk larger than the
      // whole budget empties the queue and is still added.
      while (queuedBytes + chunk.size > capacityBytes && chunks.isNotEmpty()) {
        queuedBytes -= chunks.removeFirst().size
        clean = false
        stats.framesDropped.incrementAndGet()
      }
      chunks.addLast(chunk)
      queuedBytes += chunk.size
      stats.bytesInFlight.set(queuedBytes)
      return clean
    }
  }

  /** Non-blocking dequeue (caller polls). */
  fun take(): ByteArray? =
    synchronized(lock) {
      val chunk = chunks.removeFirstOrNull() ?: return null
      queuedBytes -= chunk.size
      stats.bytesInFlight.set(queuedBytes)
      chunk
    }

  fun clear() {
    synchronized(lock) {
      chunks.clear()
      queuedBytes = 0
      stats.bytesInFlight.set(0)
    }
  }

  fun close() {
    closed = true
    clear()
  }
}
