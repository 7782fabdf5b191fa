/*
 * Turns microphone frames into wake-word events by timing loudness rather than matching words.
 * acceptAudio converts each frame to a dBFS level and passes it to feedLevel. feedLevel arms on a
 * loud frame, then counts loud frames that follow a gap of at least syllableGapMs as syllables
 * within a PHRASE_WINDOW_MS window. Once 2 to 5 syllables span at least MIN_PHRASE_MS, the
 * listener gets a WakeWord naming the first configured phrase, with a duration-based score, and
 * the counter disarms. start, stop and phrase changes all clear the counter through reset.
 */
package ai.openclaw.companion.voice

import java.util.ArrayList

/**
 * Syllable-timing keyword (wake-word) detection from raw microphone audio.
 *
 * Dependency-free and offline: rather than a neural model, it watches the mic's loudness for a short
 * burst of speech that is sustained long enough, and broken into [MIN_SYLLABLES]–[MAX_SYLLABLES] distinct syllables — the same
 * cadence as a spoken trigger phrase. It runs entirely on the device and needs no model download.
 *
 * Tradeoff: it listens to all sustained speech, not only the configured phrase.
 */
class KeywordWakeWordDetector(
  phrases: List<String> = listOf(DEFAULT_PHRASE, "hey openclaw"),
  private val thresholdDb: Double = -38.0,
  private val syllableGapMs: Long = 120,
  private val requireFollowUpMs: Long = 3000,
) : WakeWordDetector {
  /**
   * If no listener is set, detections still complete and disarm the counter, but no one is told.
   */
  private var listener: ((WakeWord) -> Unit)? = null

  /** Configured trigger phrases. All listen for the same broader voice shape. */
  @Volatile
  var phrases: List<String> = normalizeAll(phrases).ifEmpty { listOf(DEFAULT_PHRASE) }
    set(value) {
      val next = normalizeAll(value)
      // A list that is empty after normalising keeps the previous phrases, but the attempt in
      // progress is reset either way.
      if (next.isNotEmpty()) field = next
      reset()
    }

  @Volatile private var running = false

  override fun setOnDetected(listener: (WakeWord) -> Unit) {
    this.listener = listener
  }

  override fun start(): Boolean {
    // Clears any partial count from an earlier run so it cannot finish a phrase after a restart.
    reset()
    running = true
    return true
  }

  override fun stop() {
    running = false
    reset()
  }

  override fun close() = stop()

  // --- Audio feed -------------------------------------------------------------

  override fun acceptAudio(samples: ShortArray, count: Int) {
    if (!running) return
    // The frame's RMS is converted to dB relative to full scale and compared with thresholdDb,
    // which defaults to -38.
    val db = PcmFormat.dbFs(PcmFormat.rms(samples, count))
    feedLevel(db, System.currentTimeMillis())
  }

  // --- Syllable detector ------------------------------------------------------

  private var syllables = 0
  /**
   * Time of the loud frame that armed the current attempt. The phrase window and the minimum
   * phrase length are measured from it.
   */
  private var armedAt = 0L
  /**
   * Time of the most recent loud frame. The syllable gap is measured from here, not from the last
   * counted syllable.
   */
  private var lastLoudAt = 0L
  private val window = ArrayList<Long>()
  private var windowStart = 0L

  /** Feed one frame's level; returns true (and emits a wake word) when a phrase is detected. */
  fun feedLevel(db: Double, nowMs: Long): Boolean {
    if (!running) return false
    val loud = db >= thresholdDb

    // While disarmed, only a loud frame starts an attempt, and that frame counts as the first
    // syllable.
    if (syllables == 0) {
      if (loud) {
        syllables = 1
        armedAt = nowMs
        lastLoudAt = nowMs
      }
      return false
    }

    // An attempt older than the window is dropped. This frame does not re-arm, even if it is loud,
    // so a new attempt starts with the next loud frame.
    if (nowMs - armedAt > PHRASE_WINDOW_MS) {
      syllables = 0
      return false
    }

    if (loud) {
      // Continuous loudness never adds syllables. With the 120 ms default, loud frames at 0, 50,
      // 200 and 260 ms leave the count at 1, 1, 2 and 2.
      if (nowMs - lastLoudAt >= syllableGapMs) syllables += 1
      lastLoudAt = nowMs
    }

    // A quiet frame can also complete the phrase. More than MAX_SYLLABLES never fires, and that
    // attempt only ends when the window expires.
    if (syllables >= MIN_SYLLABLES && syllables <= MAX_SYLLABLES &&
      (nowMs - armedAt) >= MIN_PHRASE_MS
    ) {
      val duration = nowMs - armedAt
      // Shorter phrases score higher. 400 ms gives 1 - 400/1800 ≈ 0.78, while 1700 ms gives about
      // 0.06, which is raised to the 0.3 floor.
      val score = (1f - duration.toFloat() / PHRASE_WINDOW_MS).coerceIn(0.3f, 0.95f)
      val phrase = phrases.firstOrNull() ?: DEFAULT_PHRASE
      // Disarms before notifying, so the next loud frame starts a fresh attempt.
      syllables = 0
      if (requireFollowUpMs <= 0) {
        listener?.invoke(WakeWord(phrase, score, nowMs))
        return true
      }
      listener?.invoke(WakeWord(phrase, score, nowMs))
      return true
    }
    return false
  }

  /** True when the detector is waiting for a phrase start (it consumed the last burst). */
  val isArmed: Boolean get() = syllables == 0

  fun reset() {
    syllables = 0
    lastLoudAt = 0L
    armedAt = 0L
    window.clear()
    windowStart = 0L
  }

  /** Lowercases, trims and collapses whitespace in a phrase. */
  fun normalize(phrase: String): String =
    phrase
      .lowercase()
      .trim()
      .replace(Regex("\\s+"), " ")

  /**
   * Normalises each phrase with WakeTriggers, then drops blanks and duplicates while keeping
   * first-seen order. Order matters because detections report the first phrase.
   */
  private fun normalizeAll(values: List<String>): List<String> =
    values.map { WakeTriggers.normalize(it) }.filter { it.isNotBlank() }.distinct()

  companion object {
    const val DEFAULT_PHRASE = "hey companion"
    // Together with PHRASE_WINDOW_MS, this bounds a detected phrase to between 400 and 1800 ms
    // after its first loud frame.
    const val MIN_PHRASE_MS = 400L
    const val PHRASE_WINDOW_MS = 1800L
    const val MIN_SYLLABLES = 2
    const val MAX_SYLLABLES = 5
  }
}
