package ai.openclaw.companion.state

/**
 * Turns raw presence into a *sitting session*: when it starts, how long it has
 * lasted, and when the human stands up (gone for ≥ [endAfterGapMs]). Pure
 * (feed it timestamps) so it works without a clock or camera.
 */
class SessionTracker(private val endAfterGapMs: Long = 180_000) {
    /**
     * Long.MIN_VALUE is the "no session" sentinel for both fields.
     */
    private var startedAtMs = Long.MIN_VALUE
    var lastPresentAtMs: Long = Long.MIN_VALUE
        private set

    val isSitting: Boolean get() = startedAtMs != Long.MIN_VALUE

    /** The human is in-frame at [nowMs]. Rising-edge → the session starts. */
    fun see(nowMs: Long) {
        lastPresentAtMs = nowMs
        // Only the first sighting sets the start. Later sightings just refresh lastPresentAtMs.
        if (startedAtMs == Long.MIN_VALUE) startedAtMs = nowMs
    }

    /**
     * Called on each presence tick with [nowMs]. If we have been absent for at
     * least [endAfterGapMs] (and were sitting), the session ends → standing up.
     */
    fun tick(nowMs: Long) {
        // With the default 180_000, a last sighting at 1_000 ends the session at tick 181_000.
        // standUp keeps lastPresentAtMs, so later ticks do nothing until see starts a new session.
        if (startedAtMs != Long.MIN_VALUE && lastPresentAtMs != Long.MIN_VALUE &&
            nowMs - lastPresentAtMs >= endAfterGapMs
        ) standUp()
    }

    fun standUp() {
        startedAtMs = Long.MIN_VALUE
    }

    /** How long the current session has lasted (only while sitting), or null. */
    fun durationAt(nowMs: Long): Long? =
        if (startedAtMs == Long.MIN_VALUE) null else (nowMs - startedAtMs).coerceAtLeast(0)

    /** Session start instant (only while sitting). */
    fun startedAt(): Long? = if (startedAtMs == Long.MIN_VALUE) null else startedAtMs

    /** Clears both the session start and the last sighting. */
    fun reset() {
        startedAtMs = Long.MIN_VALUE
        lastPresentAtMs = Long.MIN_VALUE
    }
}
