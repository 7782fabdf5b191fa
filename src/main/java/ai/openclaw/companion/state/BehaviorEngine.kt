package ai.openclaw.companion.state

import ai.openclaw.companion.camera.MotionResult
import ai.openclaw.companion.camera.MotionState
import ai.openclaw.companion.camera.WakeEvent
import ai.openclaw.companion.camera.WakeReason
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * [BehaviorEngine] fuehrt kamera-, audio-, alarm- und wake-word-events im zentralen hub
 * ([CompanionStateHolder]) zusammen.
 *
 * mental model: ein coroutine-actor mit eigenem channel. alle producer (motion-flow, audio,
 * alarm, wake-word) schicken events in den channel. ein pump-coroutine wendet jedes event
 * auf den zuletzt bekannten snapshot an und veroeffentlicht das ergebnis im [snapshot]-stateflow.
 *
 * - [snapshot]: StateFlow<CompanionSnapshot> des holders.
 * - [transitions]: Flow<Pair<CompanionSnapshot, WakeTrigger>> — feuert bei jedem uebergang mit trigger.
 * - [post] — kanal-einspeiser; die convenience-API (onMotion, onSpeech, ...) baut die events.
 * - [start]/[stop] — lifecycle. start() tut nichts, solange die pump noch laeuft.
 * - [bindCamera]/[bindWakeWord] — flows collecten und in den actor posten.
 *
 * Clock ist injizierbar. der ticker postet alle [tickIntervalMs] ein tick-event,
 * ausser in SCHLAFEND und ALARM.
 */
class BehaviorEngine(
    private val scope: CoroutineScope,
    val holder: CompanionStateHolder = CompanionStateHolder(),
    config: BehaviorConfig = BehaviorConfig.DEFAULT,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val tickIntervalMs: Long = 1_000L,
    private val dispatcher: CoroutineContext = EmptyCoroutineContext,
) {
    // volatile so the pump coroutine sees a config swapped from another thread on its next apply.
    @Volatile
    var config: BehaviorConfig = config
        private set

    // unlimited capacity, so trySend in post never fails for lack of space. the channel is never
    // closed, so events posted while stopped stay queued and are applied after the next start().
    private val events = Channel<BehaviorEvent>(Channel.UNLIMITED)
    private var pumpJob: Job? = null
    private var tickerJob: Job? = null

    // replay = 1 hands a late collector the latest transition. once slow collectors leave replay
    // plus extra (16) unread, tryEmit returns false and that transition is dropped.
    private val _transitions = MutableSharedFlow<Pair<CompanionSnapshot, WakeTrigger>>(
        replay = 1,
        extraBufferCapacity = 15,
    )

    /** wake-uebergaenge zusammen mit ihrem trigger. */
    val transitions: Flow<Pair<CompanionSnapshot, WakeTrigger>> = _transitions.asSharedFlow()

    val snapshot: StateFlow<CompanionSnapshot> = holder.snapshot

    fun start() {
        // a restart after stop() launches a fresh pump and ticker; a second start() while running
        // changes nothing.
        if (pumpJob?.isActive == true) return
        val now = clock()
        // timestamps are reset so time-based rules count from start(), not from construction.
        holder.update { it.copy(lastActivityMs = now, stateSinceMs = now) }
        pumpJob = scope.launch(dispatcher) { pump() }
        tickerJob = scope.launch(dispatcher) { ticker() }
    }

    fun stop() {
        pumpJob?.cancel()
        tickerJob?.cancel()
        pumpJob = null
        tickerJob = null
    }

    /** live-config-swap. greift ab dem naechsten event-apply ein. */
    fun updateConfig(newConfig: BehaviorConfig) {
        config = newConfig
    }

    /** event von ausserhalb in die pipeline. */
    fun post(event: BehaviorEvent) {
        events.trySend(event)
    }

    /**
     * wendet ein event synchron auf den aktuellen snapshot an und veroeffentlicht das ergebnis.
     * synchronisiert ueber die engine.
     */
    @Synchronized
    fun apply(event: BehaviorEvent): BehaviorSnapshotResult {
        // snapshot read, rule evaluation and write form one step under the lock, so direct apply()
        // calls and the pump cannot interleave and lose an update.
        val result = BehaviorRules.next(holder.snapshot.value, event, config)
        // an equal snapshot from the rules causes no write to the holder.
        if (result.snapshot != holder.snapshot.value) {
            holder.set(result.snapshot)
        }
        if (result.transition != null) {
            _transitions.tryEmit(result.snapshot to result.transition)
        }
        return result
    }

    // --- producer api ---

    /**
     * kamera motion/face-wake auf den hub schicken. Frames carry the camera's own clock; the
     * rules measure idle time on this engine's clock, so the event is stamped with it.
     */
    fun onMotion(result: MotionResult, wake: Boolean = false) =
        post(BehaviorEvent.Motion(clock(), result.state, wake))

    // every wake event is treated as face detected, whatever its reason.
    fun onWake(event: WakeEvent) =
        post(BehaviorEvent.Motion(clock(), MotionState.WAKE, wake = true))

    fun onSpeech(atMs: Long = clock()) = post(BehaviorEvent.Speech(atMs))

    fun onWakeWord(atMs: Long = clock()) = post(BehaviorEvent.WakeWord(atMs))

    fun onTouch(atMs: Long = clock()) = post(BehaviorEvent.Touch(atMs))

    fun onAlarm(title: String, atMs: Long = clock()) = post(BehaviorEvent.Alarm(atMs, title))

    fun onAlarmDone(atMs: Long = clock()) = post(BehaviorEvent.AlarmDone(atMs))

    fun onRitual(id: String, atMs: Long = clock()) = post(BehaviorEvent.Ritual(atMs, id))

    fun onRitualDone(atMs: Long = clock()) = post(BehaviorEvent.RitualDone(atMs))

    fun onStartup(atMs: Long = clock()) = post(BehaviorEvent.Startup(atMs))

    /** kamera motion- und wake-flows abonnieren; liefert die beiden collector-jobs. */
    fun bindCamera(motion: Flow<MotionResult>, wakes: Flow<WakeEvent> = emptyFlow()): List<Job> =
        listOf(
            scope.launch { motion.collect { onMotion(it) } },
            scope.launch { wakes.collect { onWake(it) } },
        )

    fun bindWakeWord(detected: Flow<WakeWordEvent>): Job =
        scope.launch { detected.collect { onWakeWord(it.detectedAtMs) } }

    // --- pump + ticker ---

    private suspend fun pump() {
        for (event in events) {
            apply(event)
        }
    }

    private suspend fun ticker() {
        while (currentCoroutineContext().isActive) {
            delay(tickIntervalMs)
            // sleeping + alarm posten kein tick
            val state = holder.snapshot.value.state
            // this check reads the state without the lock, so a tick posted just before entering
            // SCHLAFEND or ALARM can still reach the rules in that state.
            if (state != CompanionState.SCHLAFEND && state != CompanionState.ALARM) {
                post(BehaviorEvent.Tick(clock()))
            }
        }
    }

    companion object {
        /** convenience fuer motion-flow consumer, baut [BehaviorEvent.Motion] aus mit trigger flag. */
        fun motionEvent(result: MotionResult): BehaviorEvent.Motion =
            BehaviorEvent.Motion(
                atMs = result.timestampMs,
                state = result.state,
                wake = result.triggeredWake,
            )

        /** mappt den wake-reason auf den trigger token. */
        fun wakeTriggerFor(reason: WakeReason): WakeTrigger = when (reason) {
            WakeReason.MOTION -> WakeTrigger.MOTION
            WakeReason.FACE_APPEARED -> WakeTrigger.FACE
        }
    }
}
