/*
 * Plays streamed 24 kHz mono PCM16 speech by draining a PlaybackQueue on a dedicated high-priority
 * thread into a low-latency AudioTrack in stream mode. start builds the track and the thread once.
 * Producers call enqueue, while the loop polls frames, writes them blocking and marks them played.
 * running gates enqueue, the loop and release alike, and stopAndFlush drops queued and buffered
 * audio for barge-in without ending playback.
 */
package ai.openclaw.companion.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Latenz-tuned streaming player: AudioTrack in MODE_STREAM playing 24 kHz PCM16 mono frames
 * taken from a [PlaybackQueue] as they arrive. [stopAndFlush] (barge-in) discards queued speech
 * immediately and flushes the track.
 */
class AudioPlayback(
  private val sampleRateHz: Int = PcmFormat.SAMPLE_RATE_HZ,
  /** How many seconds of speech the queue holds. */
  capacitySeconds: Int = PlaybackQueue.DEFAULT_CAPACITY_SECONDS,
) {
  internal val queue = PlaybackQueue(sampleRateHz, capacitySeconds)
  private val running = AtomicBoolean(false)
  @Volatile private var track: AudioTrack? = null
  private var playbackThread: Thread? = null

  @Volatile
  var isPlaying: Boolean = false
    private set

  /** Byte capacity of the speech queue. */
  val capacityBytes: Int get() = queue.capacityBytes

  fun start() {
    // compareAndSet makes start run only once until release; every failure path below resets
    // running so a later start can try again.
    if (!running.compareAndSet(false, true)) return
    val minBuf = AudioTrack.getMinBufferSize(
      sampleRateHz,
      AudioFormat.CHANNEL_OUT_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
    )
    // Two bytes per sample divided by two gives sampleRateHz bytes: at 24000 Hz that is 24000
    // bytes, or 12000 samples, which is half a second.
    val bufferBytes = max(minBuf, sampleRateHz * PcmFormat.BYTES_PER_SAMPLE / 2) // ≥ 0.5 s
    val created =
      try {
        AudioTrack.Builder()
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build(),
          )
          .setAudioFormat(
            AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setSampleRate(sampleRateHz)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .build(),
          )
          .setBufferSizeInBytes(bufferBytes)
          .setTransferMode(AudioTrack.MODE_STREAM)
          .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
          .build()
      } catch (_: Exception) {
        running.set(false)
        return
      }
    // A track that fails to initialize is released at once, so its native resources are not held.
    if (created.state != AudioTrack.STATE_INITIALIZED) {
      created.release()
      running.set(false)
      return
    }
    track = created
    created.play()
    val thread =
      Thread({ playbackLoop(created) }, "companion-spk").apply {
        priority = Thread.MAX_PRIORITY
      }
    playbackThread = thread
    thread.start()
  }

  private fun playbackLoop(track: AudioTrack) {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    while (running.get()) {
      // An empty queue clears isPlaying and retries every 5 ms instead of blocking, so the loop
      // notices running turning false promptly.
      val frame = queue.poll()
      if (frame == null) {
        isPlaying = false
        Thread.sleep(5)
        continue
      }
      isPlaying = true
      var off = 0
      while (off < frame.size && running.get()) {
        val written = track.write(frame, off, frame.size - off, AudioTrack.WRITE_BLOCKING)
        // A negative return is an error code; the rest of the frame is skipped and the loop moves
        // on.
        if (written < 0) break
        off += written
      }
      // A frame cut short by release still counts as played if any byte of it reached the track.
      if (off > 0) queue.notePlayed() // only frames that were actually written
    }
  }

  /** Queue an inbound TTS frame; ignored when empty or when playback isn't running. */
  fun enqueue(pcm: ByteArray) {
    if (pcm.isEmpty() || !running.get()) return
    queue.enqueue(pcm)
  }

  val hasPending: Boolean get() = !queue.isEmpty

  fun stats(): AudioStats = queue.stats()

  /** Halt and flush the queue + track buffer. */
  fun stopAndFlush(): Int {
    // Queued frames are dropped first. Then pause, flush and play discard audio already buffered
    // in the track while leaving it ready for new frames; the queue's dropped count is returned.
    val dropped = queue.clear()
    val active = track ?: return dropped
    runCatching {
      active.pause()
      active.flush()
      active.play()
    }
    isPlaying = false
    return dropped
  }

  fun release() {
    // Clearing running ends the loop, and the join waits at most 250 ms before the track is
    // released.
    if (!running.compareAndSet(true, false)) return
    stopAndFlush()
    playbackThread?.let { runCatching { it.join(250) } }
    playbackThread = null
    track?.let { runCatching { it.release() } }
    track = null
    isPlaying = false
  }
}
