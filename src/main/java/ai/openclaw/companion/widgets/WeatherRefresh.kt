package ai.openclaw.companion.widgets

/**
 * Scheduling policy for the weather widget's periodic refresh. The wall clock
 * is passed in as [nowMs].
 */
object WeatherRefresh {
    /** Refresh every 30 minutes. */
    const val INTERVAL_MS: Long = 30 * 60_000L

    /**
     * A refresh is due on first load ([lastFetchMs] <= 0), otherwise once at least
     * [intervalMs] have elapsed since [lastFetchMs].
     */
    fun isDue(lastFetchMs: Long, nowMs: Long, intervalMs: Long = INTERVAL_MS): Boolean =
        lastFetchMs <= 0L || (nowMs - lastFetchMs) >= intervalMs

    /** Remaining wait until the next refresh when it is not yet due; clamped to 0. */
    fun delayUntilDue(lastFetchMs: Long, nowMs: Long, intervalMs: Long = INTERVAL_MS): Long =
        (lastFetchMs + intervalMs - nowMs).coerceAtLeast(0L)
}
