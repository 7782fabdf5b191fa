package ai.openclaw.companion.voice

import android.media.AudioAttributes
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [SpeechPlayer] backed by Android [MediaPlayer] over an in-memory [SpokenAudio.audio] buffer,
 * fed through a [ByteArrayDataSource]. Raw PCM is wrapped in a RIFF/WAV header first (the sample
 * rate can't be read from the bytes alone, so 24 kHz is assumed).
 *
 * [play] prepares asynchronously on the main thread and starts on `onPrepared` using
 * [android.media.AudioAttributes.USAGE_ASSISTANT]; it returns once preparation has been kicked off.
 * [stop] may be called from any thread, so the player is released on the main looper and
 * `current` is volatile.
 */
class AndroidSpeechPlayer : SpeechPlayer {
  @Volatile private var current: MediaPlayer? = null
  private val mainHandler = Handler(Looper.getMainLooper())

  override suspend fun play(audio: SpokenAudio): Boolean {
    if (audio.isEmpty) return false
    return withContext(Dispatchers.Main.immediate) {
      releaseCurrent()
      // The RIFF check keeps an existing WAV from being wrapped a second time when the hints also
      // say pcm.
      val payload = if (looksLikePcm(audio.mimeType, audio.outputFormat) && !isRiff(audio.audio)) {
        pcmAsWav(audio.audio)
      } else {
        audio.audio
      }
      val player = MediaPlayer()
      // Set before prepareAsync so the prepared callback can tell whether a later play or stop has
      // replaced this player.
      current = player
      try {
        // Play as assistant speech.
        player.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        player.setDataSource(ByteArrayDataSource(payload))
        // A replaced player is released instead of started, so two replies never overlap.
        player.setOnPreparedListener { mp -> if (current === mp) runCatching { mp.start() } else runCatching { mp.release() } }
        player.setOnCompletionListener { mp -> release(mp) }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener { mp, _, _ -> release(mp); true }
        player.prepareAsync()
        true
      } catch (_: Exception) {
        release(player)
        false
      }
    }
  }

  override fun stop() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      releaseCurrent()
    } else {
      mainHandler.post { releaseCurrent() }
    }
  }

  private fun releaseCurrent() {
    current?.let { release(it) }
  }

  private fun release(player: MediaPlayer) {
    // Only clears current when it still holds this player, so releasing a stale one keeps a newer
    // player.
    if (current === player) current = null
    runCatching { player.stop() }
    runCatching { player.release() }
  }

  companion object {
    /** Sample rate assumed when wrapping a bare `pcm_*` reply in a WAV header. */
    const val PCM_SAMPLE_RATE_HZ = PcmFormat.SAMPLE_RATE_HZ

    /** True when the caller-provided hints say the bytes are raw signed-16-bit PCM with no container. */
    fun looksLikePcm(mimeType: String?, outputFormat: String?): Boolean {
      val hint = "${mimeType.orEmpty()} ${outputFormat.orEmpty()}".lowercase()
      // Substring match on the lowercased hints, e.g. "audio/L16" matches "l16".
      return "pcm" in hint || "s16le" in hint || "linear16" in hint || "l16" in hint
    }

    /** True when [bytes] starts with a `RIFF` header (already a WAV container we can hand to MediaPlayer). */
    fun isRiff(bytes: ByteArray): Boolean =
      bytes.size >= 12 &&
        bytes[0] == 'R'.code.toByte() &&
        bytes[1] == 'I'.code.toByte() &&
        bytes[2] == 'F'.code.toByte() &&
        bytes[3] == 'F'.code.toByte()

    /**
     * Wrap mono signed-16-bit little-endian [pcm] in a canonical 44-byte RIFF/WAV header so
     * [MediaPlayer] can decode it. Deterministic + pure.
     */
    fun pcmAsWav(pcm: ByteArray, sampleRateHz: Int = PCM_SAMPLE_RATE_HZ): ByteArray {
      val channels = 1
      val bitsPerSample = 16
      // At 24000 Hz mono 16-bit, 24000 * 1 * 16 / 8 = 48000 bytes per second, and blockAlign is 2.
      val byteRate = sampleRateHz * channels * bitsPerSample / 8
      val blockAlign = channels * bitsPerSample / 8
      val out = ByteArrayOutputStream(pcm.size + 44)
      out.write("RIFF".toByteArray(Charsets.US_ASCII))
      // The RIFF size excludes the first 8 bytes: 44 - 8 = 36 header bytes plus the data.
      out.writeLe32(36 + pcm.size)
      out.write("WAVE".toByteArray(Charsets.US_ASCII))
      out.write("fmt ".toByteArray(Charsets.US_ASCII))
      out.writeLe32(16) // PCM fmt chunk size
      out.writeLe16(1) // audio format: PCM
      out.writeLe16(channels)
      out.writeLe32(sampleRateHz)
      out.writeLe32(byteRate)
      out.writeLe16(blockAlign)
      out.writeLe16(bitsPerSample)
      out.write("data".toByteArray(Charsets.US_ASCII))
      out.writeLe32(pcm.size)
      out.write(pcm)
      return out.toByteArray()
    }

    private fun ByteArrayOutputStream.writeLe32(value: Int) {
      // Writes the low byte first; ushr shifts in zero bits, so negative values do not sign-fill.
      write(value and 0xFF)
      write((value ushr 8) and 0xFF)
      write((value ushr 16) and 0xFF)
      write((value ushr 24) and 0xFF)
    }

    private fun ByteArrayOutputStream.writeLe16(value: Int) {
      write(value and 0xFF)
      write((value ushr 8) and 0xFF)
    }
  }
}
