/*
 * Derives chunk, frame and queue sizes from the 24 kHz, 2-byte-per-sample format, and converts
 * counts to milliseconds and sample levels to RMS and dBFS.
 */
package ai.openclaw.companion.voice

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * The single PCM wire format: 24 kHz, 16-bit, mono, PCM S16LE (signed 16-bit, little-endian).
 */
object PcmFormat {
  const val SAMPLE_RATE_HZ = 24_000
  const val BYTES_PER_SAMPLE = 2 // 16-bit mono => 2 bytes per sample
  /**
   * Multiplying before dividing keeps the result exact: 100 ms gives 4800 bytes, and 40 ms upload
   * chunks give 1920.
   */
  const val STREAM_CHUNK_BYTES: Int = 100 * SAMPLE_RATE_HZ * BYTES_PER_SAMPLE / 1000 // 100 ms
  const val UPLOAD_CHUNK_BYTES: Int = 40 * SAMPLE_RATE_HZ * BYTES_PER_SAMPLE / 1000 // 40 ms
  const val MAX_IN_FLIGHT_CHUNKS = 300
  const val MAX_IN_FLIGHT_MS = 3_000
  /**
   * 3000 ms of audio comes to 144,000 bytes, which still fits in an Int.
   */
  const val SEND_QUEUE_CAPACITY_BYTES = MAX_IN_FLIGHT_MS * SAMPLE_RATE_HZ * BYTES_PER_SAMPLE / 1000
  const val FRAME_SAMPLES: Int = SAMPLE_RATE_HZ * 20 / 1000 // 20 ms
  const val FRAME_BYTES: Int = FRAME_SAMPLES * BYTES_PER_SAMPLE

  fun samplesToMillis(samples: Int): Long =
    samples.toLong() * 1000L / SAMPLE_RATE_HZ.toLong()

  /**
   * Integer division truncates, so 960 bytes gives 20 ms and 959 bytes gives 19 ms.
   */
  fun bytesToMillis(bytes: Int): Long =
    bytes.toLong() * 1000L / (SAMPLE_RATE_HZ.toLong() * BYTES_PER_SAMPLE.toLong())

  /**
   * A count above samples.size throws, and a zero or negative count returns 0.0.
   */
  fun rms(samples: ShortArray, count: Int = samples.size): Double {
    if (count <= 0) return 0.0
    var sum = 0.0
    for (i in 0 until count) {
      val v = samples[i].toDouble()
      sum += v * v
    }
    return sqrt(sum / count)
  }

  /**
   * Full scale (32767) maps to 0 dB, and silence is floored at -120.
   */
  fun dbFs(rms: Double): Double = if (rms <= 0.0) -120.0 else 20.0 * log10(rms / 32767.0)
}
