/*
 * Remembers which rituals fired on which date, keeping only the newest keepDays dates, plus each
 * ritual's last fire time and the date of the last mark; reset clears all three.
 */
package ai.openclaw.companion.state

import java.time.LocalDate

/** Historie der bereits gesprochenen Ausführungen (hält nur die letzten Tage). */
class RitualLedger(
  private val keepDays: Int = 2,
) {
  private val fired = mutableMapOf<LocalDate, MutableSet<Ritual>>()
  private val firedAt = mutableMapOf<Ritual, Long>()
  private var lastDay: LocalDate? = null

  fun firedToday(
    ritual: Ritual,
    date: LocalDate,
  ): Boolean = fired[date]?.contains(ritual) == true

  fun mark(
    ritual: Ritual,
    date: LocalDate,
    atMs: Long,
  ) {
    fired.getOrPut(date) { mutableSetOf() }.add(ritual)
    firedAt[ritual] = atMs
    if (fired.size > keepDays) {
      // Dates sort ascending, so the oldest go first: with keepDays 2 and three dates stored, the
      // earliest is removed. firedAt is not pruned.
      fired.keys.sorted().take(fired.size - keepDays).forEach { fired.remove(it) }
    }
    // The date of the latest call, even if it is earlier than a stored date.
    lastDay = date
  }

  fun lastFiredAt(ritual: Ritual): Long? = firedAt[ritual]

  fun getLastDay(): LocalDate? = lastDay

  fun reset() {
    fired.clear()
    firedAt.clear()
    lastDay = null
  }
}
