/*
 * Captures mono 16-bit microphone audio with AudioRecord on its own thread, decodes each read into
 * samples, counts frames and input level in AudioStats, and hands the samples to an optional
 * callback. start builds the recorder and, when available, an echo canceler and noise suppressor,
 * then launches captureLoop. stop tears these down and waits briefly for that thread. The shared
 * running flag keeps repeated start and stop calls from acting twice and ends the loop. Two
 * top-level helpers decode little-endian bytes and concatenate chunks from a send queue.
 */
package ai.openclaw.companion.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Thin wrapper around [AudioRecord] configured for PCM16 @ 24 kHz, mono.
 * Enables hardware AEC and noise suppression when the device supports them.
 *
 * Threading: `record.read()` blocks until it has data so we run it on a
 * single dedicated Thread that observes `running`.
 */
class AudioStream(
    private val onFrame: ((ShortArray, Int) -> Unit)? = null,
    private val clock: () -> Long = System::nanoTime,
) {
    private val running = AtomicBoolean(false)
    private val stats = AudioStats()

    @Volatile
    private var record: AudioRecord? = null

    @Volatile
    private var aec: AcousticEchoCanceler? = null

    @Volatile
    private var noiseSuppressor: NoiseSuppressor? = null

    private var captureThread: Thread? = null

    val isRunning: Boolean get() = running.get()
    val echoCancellationActive: Boolean get() = aec?.enabled == true
    fun stats(): AudioStats = stats

    fun start(): Boolean {
        // A start while already running does nothing and still returns true; every failure path
        // below sets running back to false so a later start can try again.
        if (!running.compareAndSet(false, true)) return true
        val minBuf = AudioRecord.getMinBufferSize(
            PcmFormat.SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize reports an unsupported configuration as a non-positive error code.
        if (minBuf <= 0) {
            running.set(false)
            return false
        }
        // The buffer is the larger of the device minimum and 3840 bytes.
        val bufferBytes = maxOf(minBuf, 3840)
        val candidate = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                PcmFormat.SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferBytes,
            )
        } catch (t: Exception) {
            running.set(false)
            return false
        }
        // The constructor can return a recorder that is not initialized; releasing it here frees
        // its native resources before reporting failure.
        if (candidate.state != AudioRecord.STATE_INITIALIZED) {
            candidate.release()
            running.set(false)
            return false
        }
        // Both effects are optional: a failure is swallowed and capture goes on without them,
        // which echoCancellationActive then reports as false.
        runCatching {
            if (AcousticEchoCanceler.isAvailable()) {
                val session = candidate.audioSessionId
                aec = AcousticEchoCanceler.create(session)?.apply { enabled = true }
            }
        }
        runCatching {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(candidate.audioSessionId)
                    ?.apply { enabled = true }
            }
        }
        // The recorder is stored before recording starts so that stop can reach it.
        record = candidate
        candidate.startRecording()
        val thread = Thread({ captureLoop(candidate) }, "companion-mic").apply {
            priority = Thread.MAX_PRIORITY
        }
        captureThread = thread
        thread.start()
        return true
    }

    private fun captureLoop(rec: AudioRecord) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        // Both buffers are reused for every read, so the callback gets the same shorts array each
        // time, overwritten by the next frame.
        val scratch = ByteArray(PcmFormat.FRAME_BYTES)
        val shorts = ShortArray(PcmFormat.FRAME_SAMPLES)
        while (running.get()) {
            val read = try {
                rec.read(scratch, 0, scratch.size)
            } catch (_: Exception) {
                break
            }
            when {
                // A read of zero just loops again, and most negative codes are ignored; only the
                // two codes below end the thread.
                read > 0 -> {
                    // Drop a trailing odd byte so only whole 16-bit samples are decoded.
                    val effectiveLen = if (read % 2 == 0) read else read - 1
                    if (effectiveLen <= 0) continue
                    val frame = scratch.copyOf(effectiveLen)
                    stats.framesCaptured.incrementAndGet()
                    // framesCaptured counts every non-empty read, but inputLevelDb is only updated
                    // when a callback is set.
                    onFrame?.let { cb ->
                        val sampleCount = effectiveLen / 2
                        val samples = decodeLittleEndian(frame, shorts, sampleCount)
                        val rms = PcmFormat.rms(samples, sampleCount)
                        stats.inputLevelDb = PcmFormat.dbFs(rms)
                        runCatching { cb(samples, sampleCount) }
                    }
                }
                read == AudioRecord.ERROR_INVALID_OPERATION ||
                read == AudioRecord.ERROR_DEAD_OBJECT -> break
            }
        }
    }

    fun stop() {
        // Only the first stop after a successful start does the teardown.
        if (!running.compareAndSet(true, false)) return
        val rec = record
        record = null
        runCatching { rec?.stop() }
        runCatching { aec?.release() }
        runCatching { noiseSuppressor?.release() }
        aec = null
        noiseSuppressor = null
        runCatching { rec?.release() }
        // The join is bounded at 250 ms, so stop returns even if the thread is still blocked in
        // read.
        captureThread?.let {
            runCatching { it.join(250L) }
        }
        captureThread = null
    }

    fun release() = stop()
}

/**
 * Decodes up to [count] little-endian PCM16 samples from [bytes] into [out].
 */
fun decodeLittleEndian(bytes: ByteArray, out: ShortArray, count: Int = out.size): ShortArray {
    // n is clamped by count, by the size of out and by the number of whole byte pairs; for
    // example, bytes 0x34,0x12 give 0x1234 (4660), and 0xFF,0xFF give -1 because hi keeps its
    // sign.
    val n = minOf(count, minOf(out.size, bytes.size / 2))
    for (i in 0 until n) {
        val lo = bytes[i * 2].toInt() and 0xff
        val hi = bytes[i * 2 + 1].toInt()
        out[i] = ((hi shl 8) or lo).toShort()
    }
    return out
}

/**
 * Drain-only helper: does not interact with the mic. Concatenates queued
 * chunks until the queue is empty or at least [maxBytes] have been collected.
 */
fun drainQueue(queue: AudioSendQueue, maxBytes: Int = Int.MAX_VALUE): ByteArray {
    val out = ByteArrayOutputStream()
    // Chunks are written whole, so the result can pass maxBytes: with a limit of 100 and 64-byte
    // chunks, 128 bytes come back.
    while (out.size() < maxBytes) {
        val chunk = queue.take() ?: break
        out.write(chunk)
    }
    return out.toByteArray()
}
