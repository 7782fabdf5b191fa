/*
 * Each level goes through accept, which judges a spike against the floor as it stood before this
 * frame and only then moves the floor toward the level. firstFrameAt anchors the warmup, and
 * lastSpikeAt anchors the cooldown. reset restores all of this for a new capture.
 */
package ai.openclaw.companion.voice

/**
 * Detects sudden loud transients (doors, knocks, shouts) for Proactive Listening.
 *
 * A pure, deterministic value-in / decision-out analyser: it sees one RMS level per
 * frame and decides whether that level is a genuine transient. It keeps a slowly-adapting ambient "floor"
 * so a room that is already loud never keeps retriggering — it only fires when the level rises both
 * [riseDb] dB above the floor and above an absolute [thresholdDb]. A [cooldownMs] suppresses repeat
 * triggers from the tail of one event; a [warmupMs] lets the floor settle before any trigger can fire,
 * so the noise present at capture-start is learned rather than reported.
 *
 * The floor keeps adapting to every level it sees, so it tracks the room rather than
 * a single fixed bar. No allocation in the hot path.
 */
class NoiseSpikeDetector(
  private val thresholdDb: Double = -16.0,
  private val riseDb: Double = 18.0,
  private val cooldownMs: Long = 4_000,
  private val warmupMs: Long = 1_500,
) {
  private var floorDb = -60.0
  private var hasFrame = false
  private var firstFrameAt = 0L
  /**
   * Keeps the first spike free of the cooldown, since lastSpikeAt starts at 0 and is not a real
   * event.
   */
  private var hasSpiked = false

  /** Feeds one level at [nowMs]; updates the floor; returns true on a newly-reported spike. */
  fun accept(levelDb: Double, nowMs: Long): Boolean {
    if (!hasFrame) {
      hasFrame = true
      firstFrameAt = nowMs
    }
    // With the defaults, a floor of -50 and a level of -10 after warmup gives a spike: -10 ≥ -16
    // and the rise of 40 is at least 18.
    val warm = (nowMs - firstFrameAt) >= warmupMs
    val spiked = warm && levelDb >= thresholdDb &&
      levelDb - floorDb >= riseDb &&
      (!hasSpiked || nowMs - lastSpikeAt >= cooldownMs)

    // Drop the floor fast to genuine ambient dips, climb it slowly so a sustained loud event is not
    // itself mistaken for a fresh spike.
    floorDb += (levelDb - floorDb) * if (levelDb < floorDb) 0.1 else 0.02

    if (spiked) {
      hasSpiked = true
      lastSpikeAt = nowMs
    }
    return spiked
  }

  private var lastSpikeAt = 0L

  /** Reset all state (new capture session). */
  fun reset() {
    floorDb = -60.0
    hasFrame = false
    firstFrameAt = 0L
    hasSpiked = false
    lastSpikeAt = 0L
  }
}
