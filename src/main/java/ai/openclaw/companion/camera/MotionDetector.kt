package ai.openclaw.companion.camera

import kotlin.math.abs

/**
 * Frame-differencing motion detector with a one-shot wake edge.
 *
 * Feed it successive [LumaFrame]s via [update]. It samples a sparse grid of luminance, compares to the
 * previous frame, and tracks two values:
 *
 *  - `changedFraction` — fraction of sampled pixels whose luma delta exceeds [pixelThreshold].
 *  - `meanDelta`       — mean absolute luma delta across the sample.
 *
 * From those it derives the [MotionState] (WAKE / MOTION / STILL) plus two one-shot trigger flags:
 *
 *  - `wakeTriggered`   — emitted exactly ONCE when a sustained significant change (≥ [wakeFraction] of
 *    pixels for [wakeFrames] in a row) puts the detector into WAKE. Subsequent big changes do NOT
 *    re-fire. Re-arming requires [resetStillFrames] consecutive still frames.
 *  - `motionTriggered` — emitted on entering MOTION and again while in MOTION once [motionDebounceMs]
 *    has passed since the last emission.
 *
 * Not thread-safe: intended to be driven from a single analyzer thread.
 */
class MotionDetector(
  /** Per-pixel luma delta (0..255) above which a pixel counts as "changed". */
  internal val pixelThreshold: Int = 25,
  /** Fraction of sampled pixels that must change for MOTION. */
  internal val motionFraction: Float = 0.02f,
  /** Fraction of sampled pixels that must change to count as a significant wake event. */
  internal val wakeFraction: Float = 0.20f,
  /** Consecutive frames over [wakeFraction] required to declare the wake edge. */
  internal val wakeFrames: Int = 3,
  /** Consecutive still frames required to re-arm after a wake. */
  internal val resetStillFrames: Int = 10,
  /** Sample every Nth pixel on each axis. */
  internal val sampleStep: Int = 4,
  /** Minimum gap between two MOTION trigger emissions. */
  internal val motionDebounceMs: Long = 1_500L,
) {
  private var previous: LumaFrame? = null
  private var lastState = MotionState.IDLE
  private var consecutiveWakeFrames = 0
  private var consecutiveStillFrames = 0
  private var lastWakeAtMs: Long = Long.MIN_VALUE
  private var armed = true // true = waiting for a wake edge; false = already triggered a wake
  /**
   * MIN_VALUE means no MOTION emission yet. It is tested explicitly because now - MIN_VALUE would
   * overflow.
   */
  private var lastMotionAtMs: Long = Long.MIN_VALUE

  /** Last state computed. Useful for services that want to poll current state without re-feeding frames. */
  fun getState(): MotionState = lastState

  /**
   * The first update after reset has no baseline and returns STILL, and the wake edge is armed
   * again.
   */
  fun reset() {
    previous = null
    lastState = MotionState.IDLE
    consecutiveWakeFrames = 0
    consecutiveStillFrames = 0
    armed = true
    lastMotionAtMs = Long.MIN_VALUE
  }

  /** Feed a new frame. Returns the updated state and any one-shot trigger flags. */
  fun update(frame: LumaFrame): MotionResult {
    val prev = previous
    // Stored before the size check, so a resized frame becomes the new baseline and the next
    // same-size frame compares against it.
    previous = frame
    val now = frame.timestampMs

    // With no comparable baseline, the streak counters and the armed flag are left as they were.
    if (prev == null || prev.width != frame.width || prev.height != frame.height) {
      lastState = MotionState.STILL
      return MotionResult(MotionState.STILL, 0f, 0f, false, false, now)
    }

    var sampled = 0
    var changed = 0
    var deltaSum = 0L

    var y = 0
    while (y < frame.height) {
      val rCur = y * frame.rowStride
      // Each frame is read with its own strides, so same-size frames with different buffer layouts
      // still compare pixel for pixel.
      val rPrev = y * prev.rowStride
      var x = 0
      while (x < frame.width) {
        val a = frame.data[rCur + x * frame.pixelStride].toInt() and 0xFF
        val b = prev.data[rPrev + x * prev.pixelStride].toInt() and 0xFF
        val d = abs(a - b)
        deltaSum += d
        if (d > pixelThreshold) changed++
        sampled++
        x += sampleStep
      }
      // sampleStep must be positive or the loops never advance. A 640x480 frame at step 4 samples
      // 160 x 120 = 19200 pixels.
      y += sampleStep
    }

    if (sampled == 0) {
      lastState = MotionState.STILL
      return MotionResult(MotionState.STILL, 0f, 0f, false, false, now)
    }

    // For example, 3840 changed out of 19200 gives 0.20, which meets the default wakeFraction.
    val changedFraction = changed.toFloat() / sampled
    val meanDelta = deltaSum.toFloat() / sampled

    val significant = changedFraction >= wakeFraction
    val anyMotion = changedFraction >= motionFraction

    if (significant) consecutiveWakeFrames++ else consecutiveWakeFrames = 0
    // With wakeFraction >= motionFraction, a significant frame also counts as motion and breaks
    // the still streak.
    if (!anyMotion) consecutiveStillFrames++ else consecutiveStillFrames = 0

    // Re-arm for the next wake edge.
    if (!armed && consecutiveStillFrames >= resetStillFrames) armed = true

    // --- State classification ---
    val wakeTriggered: Boolean
    val newState: MotionState
    when {
      // While armed but short of the streak (e.g. significant frames 1 and 2 of 3), frames report
      // MOTION, not WAKE.
      !armed || (significant && consecutiveWakeFrames < wakeFrames) -> {
        // Disarmed: stay in WAKE until re-armed.
        newState = if (!armed) MotionState.WAKE else if (anyMotion) MotionState.MOTION else MotionState.STILL
        wakeTriggered = false
      }
      // With defaults this is the third significant frame in a row. Further significant frames
      // stay disarmed and do not fire again.
      significant && armed && consecutiveWakeFrames >= wakeFrames -> {
        // First sustained significant change — wake.
        newState = MotionState.WAKE
        wakeTriggered = true
        armed = false
        lastWakeAtMs = now
      }
      anyMotion -> {
        newState = MotionState.MOTION
        wakeTriggered = false
      }
      else -> {
        newState = MotionState.STILL
        wakeTriggered = false
      }
    }

    // MOTION trigger: fires on entering MOTION, then at most once per debounce window.
    val motionTriggered =
      if (newState == MotionState.MOTION) {
        when {
          lastMotionAtMs == Long.MIN_VALUE -> {
            lastMotionAtMs = now
            true
          }
          // For example, last emission at 1000 ms and now at 2500 ms gives a gap of 1500 ms, which
          // meets the default debounce and fires.
          now - lastMotionAtMs >= motionDebounceMs -> {
            lastMotionAtMs = now
            true
          }
          else -> false
        }
      } else {
        false
      }

    // Reset the MOTION-trigger window on STILL so the next entry can fire again.
    if (newState == MotionState.STILL) lastMotionAtMs = Long.MIN_VALUE

    lastState = newState
    return MotionResult(newState, changedFraction, meanDelta, wakeTriggered, motionTriggered, now)
  }

  /** True while the detector is in the WAKE state. */
  fun isAwake(): Boolean = lastState == MotionState.WAKE
}
