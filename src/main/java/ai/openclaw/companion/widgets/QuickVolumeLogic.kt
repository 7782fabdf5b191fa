package ai.openclaw.companion.widgets

/**
 * Logik des Lautstärke-Widgets als reine Funktionen – ohne Android-Abhängigkeiten.
 */
object QuickVolumeLogic {
  /** Ab diesem Wert gilt die Lautstärke als laut (s. [isLoud]). */
  const val LOUD_THRESHOLD = 12

  /** Standard-Grenzen der Lautstärkeskala. */
  const val SUGGESTED_MIN = 0
  const val SUGGESTED_MAX = 15

  /** Standard-Lautstärke beim Entstummen und Startwert von [MuteMemory]. */
  const val COMFORT_LEVEL = 8

  /** Ist der gemeldete Wert 0 (gilt als stumm). */
  fun isMuted(level: Int): Boolean = level <= 0

  /** Ab welchem Wert der Indikator als "laut" gilt. */
  fun isLoud(level: Int): Boolean = level >= LOUD_THRESHOLD

  /**
   * Nächster Wert beim Antippen der Mitte: stumm oder auf 0 → [COMFORT_LEVEL],
   * unter [LOUD_THRESHOLD] → volle Lautstärke, sonst → 0.
   */
  fun cycle(current: Int, muted: Boolean, max: Int = SUGGESTED_MAX): Int {
    // A max under 1 becomes 1, because coerceIn(1, clampedMax) below throws when its upper bound
    // is under 1.
    val clampedMax = max.coerceAtLeast(1)
    val clamped = current.coerceIn(SUGGESTED_MIN, clampedMax)
    return when {
      // With max 5, unmuting lands on 5 rather than 8.
      muted || clamped == SUGGESTED_MIN -> COMFORT_LEVEL.coerceIn(1, clampedMax)
      // The threshold shrinks with a small max. With max 10, level 9 jumps to 10 and level 10
      // drops to 0.
      clamped < LOUD_THRESHOLD.coerceAtMost(clampedMax) -> clampedMax
      else -> 0
    }
  }

  /** Lautstärke als Bruchteil 0..1 von [max]. */
  fun fraction(level: Int, max: Int = SUGGESTED_MAX): Float {
    val clampedMax = max.coerceAtLeast(1)
    // Level 6 of 15 gives 0.4. Negative levels give 0 and levels above max give 1.
    return (level.toFloat() / clampedMax).coerceIn(0f, 1f)
  }

  /**
   * Merkt sich den letzten hörbaren Wert, damit ein erneuter Stumm-Toggle auf
   * den Wert von davor zurückspringt statt auf einen geratenen Standard zu fallen.
   */
  class MuteMemory(private val startLevel: Int = COMFORT_LEVEL) {
    private var previous: Int = startLevel.coerceAtLeast(1)

    /** Aktualisiert das Gedächtnis, solange eine echte (hörbare) Lautstärke anliegt. */
    fun onLevel(level: Int) {
      // Zero is never stored, so unmuting never restores silence.
      if (level > SUGGESTED_MIN) previous = level
    }

    /**
     * Spiegelt einen Stumm-Toggle: war der Wert hörbar, wird er gemerkt und
     * 0 zurückgegeben (stumm); war er 0, wird der gemerkte Wert als Ziel für
     * "nicht mehr stumm" geliefert. Liefert (Zielwert, nowMuted).
     */
    fun toggleMute(current: Int): Pair<Int, Boolean> =
      if (current > SUGGESTED_MIN) {
        previous = current
        0 to true
      } else {
        previous to false
      }
  }
}
