package ai.openclaw.companion.network

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Exponential backoff policy with jitter.
 *
 * Computes delay for reconnect attempt N (the first attempt has no delay):
 *   delay(N) = min(base * 2^(N-2), max) * (1 - jitter * random())
 */
data class BackoffPolicy(
    /** Base delay for the first retry. */
    val baseDelayMs: Long = 1000,
    /** Maximum delay cap. */
    val maxDelayMs: Long = 30_000,
    /** Maximum number of attempts before giving up. */
    val maxAttempts: Int = Int.MAX_VALUE,
    /** Jitter factor [0.0 – 1.0]. 0 = deterministic, 1 = full jitter. */
    val jitter: Double = 0.25,
) {
    init {
        require(baseDelayMs >= 0) { "baseDelayMs must be >= 0" }
        require(maxDelayMs >= baseDelayMs) { "maxDelayMs must be >= baseDelayMs" }
        require(maxAttempts >= 1) { "maxAttempts must be >= 1" }
        require(jitter in 0.0..1.0) { "jitter must be within 0..1" }
    }

    /**
     * Compute the delay for a given attempt (1-based).
     * @param attempt 1-based attempt number
     * @param random produces a value in [0, 1)
     */
    fun delayFor(attempt: Int, random: () -> Double = { Math.random() }): Long {
        // Attempt 1 and any non-positive attempt start at once.
        if (attempt <= 1) return 0
        val exponent = (attempt - 2).coerceAtMost(30) // cap exponent to avoid overflow
        // Attempt 4 with the default base gives 1000 * 2^2 = 4000 ms, before the max cap.
        val raw = baseDelayMs * (1L shl exponent) // base * 2^(attempt-2)
        val capped = raw.coerceAtMost(maxDelayMs)
        if (jitter <= 0.0) return capped
        // Jitter only shortens the delay: with random in [0, 1) the factor lies in (1 - jitter,
        // 1], e.g. 4000 ms at jitter 0.25 and random 0.5 gives 3500 ms.
        val factor = 1.0 - jitter * random()
        return (capped * factor).toLong().coerceAtLeast(0)
    }

    /** Whether further retries should be attempted. */
    fun shouldRetry(attempt: Int): Boolean = attempt < maxAttempts
}
