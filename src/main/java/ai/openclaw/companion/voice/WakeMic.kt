package ai.openclaw.companion.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

// Gemeinsames Mikrofon-Frontend fuer die Wake-Erkennung. Ein
// AudioSource.VOICE_RECOGNITION-AudioRecord liest 16-kHz-Mono-PCM-Frames in
// einem Dauer-Thread und reicht sie an [onFrame] weiter.
//
// Welcher Consumer zuhoert, entscheidet dieses Modul nicht. Die
// Mikrofon-Berechtigung (RECORD_AUDIO) muss der Aufrufer sicherstellen.
class WakeMic(
    private val sampleRateHz: Int = 16000,
    private val framesPerRead: Int = 320, // 20 ms bei 16 kHz
    private val onFrame: (ShortArray, Int) -> Unit,
) {
    private val running = AtomicBoolean(false)

    // Referenz wird vom Mic-Thread und von release() genutzt; @Volatile stellt
    // die Sichtbarkeit sicher, ohne einen Lock zu brauchen.
    @Volatile
    private var record: AudioRecord? = null
    private var thread: Thread? = null

    val isRunning: Boolean
        get() = running.get()

    // Startet das Mikrofon. Idempotent; false, wenn das Mikrofon nicht oeffnet.
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // The compare-and-set lets only one caller open a recorder; a call while already running
        // reports true and opens nothing.
        if (!running.compareAndSet(false, true)) return true
        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRateHz,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuffer <= 0) {
            // Every failure path resets running so a later start can try again.
            running.set(false)
            return false
        }
        val recorder = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                sampleRateHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minBuffer, framesPerRead * 2 * 4),
            )
        } catch (e: Exception) {
            running.set(false)
            return false
        }
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            running.set(false)
            return false
        }
        record = recorder
        recorder.startRecording()
        val t = Thread(
            {
                android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_AUDIO,
                )
                // One buffer is reused for every read, so onFrame must copy any samples it keeps
                // beyond the call.
                val buffer = ShortArray(framesPerRead)
                while (running.get()) {
                    val read = try {
                        recorder.read(buffer, 0, buffer.size)
                    } catch (e: Exception) {
                        // A failing read, for example once release has stopped the recorder, ends
                        // the thread.
                        break
                    }
                    if (read <= 0) continue
                    // A throwing consumer is ignored so it cannot stop the mic thread.
                    runCatching { onFrame(buffer, read) }
                }
            },
            "companion-wake",
        ).apply { priority = Thread.NORM_PRIORITY + 2 }
        thread = t
        t.start()
        return true
    }

    fun release() {
        // Only the call that flips running to false tears down, so repeated release calls are
        // harmless.
        if (!running.compareAndSet(true, false)) return
        val rec = record
        record = null
        runCatching { rec?.stop() }
        runCatching { rec?.release() }
        // Waits at most 200 ms; the loop ends once running is false or a read fails.
        thread?.let { runCatching { it.join(200) } }
        thread = null
    }
}
