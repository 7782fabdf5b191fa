package ai.openclaw.companion.voice

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Single app-wide source of truth for "don't keep listening/capturing".
 * Capture components check [paused] and [observe] this gate; callers
 * [pause] and [resume] it.
 */
object VoiceCaptureGate
{
    /** True while voice capture must stay off. */
    @Volatile var paused = false
        private set

    // Copy-on-write lets a listener call its own disposer, or attach another listener, during
    // forEach without a ConcurrentModificationException.
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /** Register a listener invoked on every pause/resume transition. Returns a
     * disposer the caller can invoke to unregister. Listeners are called
     * synchronously on the calling thread — keep handlers cheap. */
    fun observe(listener: (Boolean) -> Unit): () -> Unit
    {
        listeners.add(listener)
        // replay current state so newly-attached observers don't miss a
        // pause() that already happened before subscription.
        listener(paused)
        return { listeners.remove(listener) }
    }

    /** Pause listening/capturing. Idempotent — fires listeners only on the
     * false→true transition. */
    @Synchronized
    fun pause()
    {
        if (paused) return
        paused = true
        // runCatching isolates listeners, so one throwing handler does not stop the rest from
        // receiving the transition.
        listeners.forEach { runCatching { it(true) } }
    }

    /** Resume listening/capturing. Idempotent — fires listeners only on the
     * true→false transition. */
    @Synchronized
    fun resume()
    {
        if (!paused) return
        paused = false
        listeners.forEach { runCatching { it(false) } }
    }
}
