package ai.openclaw.companion.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Applies [AutonomyPolicy] to live signals and speaks a hint via [speak]
 * when the policy fires.
 *
 * The engine polls [inputProvider] once per [pollIntervalMs] and expects the
 * provider to return a fresh [AutonomyInput] snapshot each tick.
 *
 * Gating layers, applied in order:
 *
 *  1. [enabled] master toggle — user opt-in/out.
 *  2. [AutonomyPolicy.decide] — all policy gates.
 *
 * After speaking, a user's next utterance within [responseWindowMs] can be
 * classified into ACCEPTED / REJECTED / IGNORED via simple keyword heuristics.
 * Outcomes feed [HintStats].
 */
class AutonomyEngine(
    private val scope: CoroutineScope,
    private val speak: suspend (String) -> Boolean,
    private val inputProvider: suspend () -> AutonomyInput?,
    private var config: AutonomyConfig = AutonomyConfig(),
    private val stats: HintStats = HintStats(),
    @Volatile var enabled: Boolean = true,
    private val pollIntervalMs: Long = 60_000L,
    private val responseWindowMs: Long = 60_000L,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private var job: Job? = null

    /** Recently spoken hints (at most 20), newest last. Used by [respond] and [expireIfUnanswered]. */
    private val spokenHints = ArrayDeque<Hint>()

    @Volatile var lastDecision: AutonomyDecision = AutonomyDecision(hint = null, reason = "not started")
        private set

    val spoken: List<Hint>
        get() = synchronized(spokenHints) { spokenHints.toList() }

    fun start() {
        // Calling start again while the loop runs does not launch a second loop.
        if (job?.isActive == true) return
        job = scope.launch {
            // Wait one interval before the first evaluation.
            delay(pollIntervalMs)
            while (true) {
                evaluateOnce()
                delay(pollIntervalMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    fun updateConfig(newConfig: AutonomyConfig) {
        config = newConfig
        stats.updateConfig(newConfig)
    }

    fun updateEnabled(on: Boolean) { enabled = on }

    /**
     * One evaluation step.
     */
    suspend fun evaluateOnce(nowMs: Long = clock()): Hint? {
        // A throwing provider is treated like a null snapshot, so the poll loop keeps running.
        val input = runCatching { inputProvider() }.getOrNull()
        if (input == null) {
            lastDecision = AutonomyDecision(hint = null, reason = "no input")
            return null
        }
        val decision = AutonomyPolicy.decide(input, config, stats, enabled)
        lastDecision = decision
        val hint = decision.hint ?: return null
        stats.noteSpoken(hint)
        synchronized(spokenHints) {
            spokenHints.addLast(hint)
            while (spokenHints.size > 20) spokenHints.removeFirst()
        }
        // Failures and a false result from speak are ignored. The hint stays counted as spoken and
        // is still returned.
        runCatching { speak(hint.speech) }
        return hint
    }

    /**
     * Called when the user produces an utterance — possibly answering an active hint.
     * Records ACCEPTED / REJECTED / IGNORED based on simple keyword classification.
     */
    fun respond(text: String?, nowMs: Long = clock()) {
        // Only the newest spoken hint can be answered. Older entries stay in the deque until
        // trimmed.
        val hint = synchronized(spokenHints) { spokenHints.lastOrNull() } ?: return
        // Strict ">" means a reply exactly at the window edge still counts. expireIfUnanswered
        // uses ">=" for the same instant.
        if (nowMs - hint.createdAtMs > responseWindowMs) return
        val outcome = classifyResponse(text)
        stats.record(hint, outcome)
        synchronized(spokenHints) {
            // Only remove the hint if it is still the newest, so a hint spoken after it was read
            // is kept.
            if (spokenHints.lastOrNull() == hint) spokenHints.removeLast()
        }
    }

    /**
     * Sweep call that closes out any hint whose response window has expired without
     * the user replying. Records IGNORED.
     */
    fun expireIfUnanswered(nowMs: Long = clock()) {
        val hint = synchronized(spokenHints) { spokenHints.lastOrNull() } ?: return
        if (nowMs - hint.createdAtMs >= responseWindowMs) {
            stats.record(hint, HintResponse.IGNORED)
            synchronized(spokenHints) {
                if (spokenHints.lastOrNull() == hint) spokenHints.removeLast()
            }
        }
    }

    fun stats(): HintStats = stats

    companion object {
        private val ACCEPT = Regex("\\b(ja|gerne|gerne doch|ok|okay|mach|mach das|gute idee|alles klar|klar|danke|bin dabei)\\b", RegexOption.IGNORE_CASE)
        private val REJECT = Regex("\\b(nein|nicht jetzt|sp\u00e4ter|kein interesse|lass|stopp|stop|ne)\\b", RegexOption.IGNORE_CASE)
        private val DISMISS = Regex("\\b(ignorier|passt schon|schon gut)\\b", RegexOption.IGNORE_CASE)

        fun classifyResponse(text: String?): HintResponse {
            val t = text?.trim().orEmpty()
            // A null, empty or whitespace-only reply counts as IGNORED.
            if (t.isEmpty()) return HintResponse.IGNORED
            // REJECT is checked before ACCEPT and DISMISS, so a mixed reply such as "ok, aber
            // nicht jetzt" counts as REJECTED. DISMISS is checked before ACCEPT, so "schon gut,
            // danke" stays IGNORED.
            if (REJECT.containsMatchIn(t)) return HintResponse.REJECTED
            if (DISMISS.containsMatchIn(t)) return HintResponse.IGNORED
            if (ACCEPT.containsMatchIn(t)) return HintResponse.ACCEPTED
            // Three or more words are treated as engaged conversation as well.
            return if (t.split(' ').size >= 3) HintResponse.ACCEPTED else HintResponse.IGNORED
        }
    }
}
