package ai.openclaw.companion.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.Volatile

/**
 * Wires [RitualScheduler] into the runtime: observes presence ([onFaceSeen] /
 * [onFaceGone]) and engine transitions, decides which ritual (if any) fires,
 * marks it in the ledger, updates the engine, and speaks the line via [speak].
 */
class RitualManager(
  private val engine: BehaviorEngine,
  private val context: RitualContext,
  private val scope: CoroutineScope,
  /** Invoked with the line to say; should return true when speech succeeded. */
  private val speak: suspend (String) -> Boolean,
  private val config: RitualConfig = RitualConfig(),
  private val ledger: RitualLedger = RitualLedger(),
  /** Fallback delay before we give up waiting for audio completion. */
  private val speechFallbackMs: Long = 4_000L,
) {
  @Volatile private var wasPresent = false
  @Volatile private var lastPresentAtMs = 0L
  private val muted = mutableSetOf<Ritual>()

  /** Most recent ritual announced (null until one fires). */
  @Volatile var lastSpoken: RitualMoment? = null
    private set

  fun mute(ritual: Ritual) {
    muted += ritual
  }
  fun unmute(ritual: Ritual) {
    muted.remove(ritual)
  }
  fun isMuted(ritual: Ritual) = ritual in muted

  /** Start observing state changes. Returns the collection job. */
  fun start(): Job =
    scope.launch {
      engine.transitions.collect { (snapshot, trigger) -> onTransition(snapshot, trigger) }
    }

  /**
   * Records a presence change. Leaving only stamps the departure time; arriving
   * measures the absence and may fire a presence-driven ritual.
   */
  suspend fun onPresence(nowMs: Long, present: Boolean = true): RitualMoment? {
    if (!present) {
      // Only the first departure is stamped, so repeated gone events don't push the departure time
      // later.
      if (wasPresent) lastPresentAtMs = nowMs
      wasPresent = false
      return null
    }
    // Absence is measured only on arrival after a recorded departure; before any sighting it stays
    // 0. Integer division truncates, so leaving at 0 and returning at 119,999 ms gives 1 minute.
    val absenceMin = if (lastPresentAtMs > 0 && !wasPresent) (nowMs - lastPresentAtMs) / 60000 else 0
    val returned = !wasPresent && absenceMin >= config.absenceThresholdMinutes
    wasPresent = true
    // Every sighting refreshes the stamp, so absence is counted from the last moment seen.
    lastPresentAtMs = nowMs
    val signals = RitualSignals(
      present = true,
      returnedAfterAbsence = returned,
      absenceMinutes = absenceMin,
      state = engine.snapshot.value.state,
    )
    return evaluate(signals)?.let { announce(it, nowMs) }
  }

  /** A face event: presence becomes true. May fire a presence-driven ritual. */
  suspend fun onFaceSeen(nowMs: Long): RitualMoment? = onPresence(nowMs, true)

  /** The user's face left the frame: presence becomes false. */
  suspend fun onFaceGone(nowMs: Long): RitualMoment? = onPresence(nowMs, false)

  /** A night-mode entry. */
  suspend fun onNightModeStarted(nowMs: Long): RitualMoment? {
    val signals = RitualSignals(
      nightModeStarted = true,
      state = engine.snapshot.value.state,
    )
    return evaluate(signals)?.let { announce(it, nowMs) }
  }

  /** The user stood up. May fire the Feierabend ritual. */
  suspend fun onStoodUp(nowMs: Long): RitualMoment? {
    val now = context.now()
    // Outside the Feierabend window, returns before evaluation and leaves the ledger untouched.
    if (!RitualScheduler.inFeierabendWindow(now, config)) return null
    val state = engine.snapshot.value.state
    val signals = RitualSignals(
      present = true,
      stoodUp = true,
      state = state,
    )
    return evaluate(signals)?.let { announce(it, nowMs) }
  }

  private suspend fun evaluate(signals: RitualSignals): RitualMoment? =
    RitualScheduler.evaluate(signals, context, ledger, config)

  /** Mark the ledger, mute-filter, update the engine, and speak the line. */
  private suspend fun announce(moment: RitualMoment, nowMs: Long): RitualMoment? {
    val day = context.now().toLocalDate()
    // The ledger is marked before the mute check, so a muted ritual is still recorded but is
    // neither spoken nor sent to the engine.
    ledger.mark(moment.ritual, day, nowMs)
    if (moment.ritual in muted) return null

    lastSpoken = moment
    engine.onRitual(moment.ritual.id, nowMs)
    // speech failure must not break ritual logic
    runCatching { speak(moment.speech) }
    // Give the speech time to play, then tell the engine the ritual is done.
    scope.launch {
      // The ritual ends after a fixed delay whether or not speech succeeded. The end time uses the
      // wall clock rather than nowMs.
      delay(speechFallbackMs)
      engine.onRitualDone(System.currentTimeMillis())
    }
    return moment
  }

  private fun onTransition(snapshot: CompanionSnapshot, trigger: WakeTrigger) {
    // Motion or face wake-ups count as the user being present.
    if (trigger == WakeTrigger.MOTION || trigger == WakeTrigger.FACE) {
      // onTransition is not suspending, so presence handling is launched and never blocks the
      // transition collector.
      scope.launch { onPresence(System.currentTimeMillis()) }
    }
  }
}
