package ai.openclaw.companion.voice

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Lock-free counters surfaced by the diagnostics screen.
 *
 * All updates are atomic; reads are produced via [snapshot] so the UI
 * cannot partially observe a counter while the audio thread is writing.
 */
class AudioStats {
    val framesCaptured = AtomicLong()
    val framesSent = AtomicLong()
    val framesDropped = AtomicLong()
    val framesPlayed = AtomicLong()
    val framesReceived = AtomicLong()
    val bytesInFlight = AtomicInteger()

    /** Most recent input RMS level in dBFS. */
    @Volatile
    var inputLevelDb: Double = -120.0

    /**
     * Each counter is read separately, so one snapshot can mix values from slightly different
     * moments. Only each single field is read atomically.
     */
    fun snapshot(): Snapshot =
        Snapshot(
            framesCaptured = framesCaptured.get(),
            framesSent = framesSent.get(),
            framesDropped = framesDropped.get(),
            framesPlayed = framesPlayed.get(),
            framesReceived = framesReceived.get(),
            bytesInFlight = bytesInFlight.get(),
            inputLevelDb = inputLevelDb,
        )

    /**
     * An immutable copy, so the UI can keep it without seeing later updates from the audio thread.
     */
    data class Snapshot(
        val framesCaptured: Long,
        val framesSent: Long,
        val framesDropped: Long,
        val framesPlayed: Long,
        val framesReceived: Long,
        val bytesInFlight: Int,
        val inputLevelDb: Double,
    )
}
