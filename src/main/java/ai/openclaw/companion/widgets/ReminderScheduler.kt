package ai.openclaw.companion.widgets

/**
 * Liefert fällige, offene Erinnerungen höchstens einmal pro Instanz und
 * formuliert den Ansagetext dazu. Kommt ohne TextToSpeech oder Context aus;
 * die aktuelle Zeit übergibt der Aufrufer.
 */
class ReminderScheduler {
  /** IDs der bereits angesagten Einträge. */
  private val spoken = HashSet<String>()

  /**
   * Erinnerungen, die jetzt fällig sind und noch nicht angesagt wurden. Ein Eintrag
   * wird höchstens einmal pro Instanz geliefert (dedupliziert über TodoItem.id).
   */
  fun due(items: List<TodoItem>, nowMs: Long, lookBackMs: Long = DEFAULT_LOOKBACK_MS): List<TodoItem> {
    val fresh =
      items.filter { item ->
        val due = item.dueAtMs
        // Skipped items stay unmarked, so a later call with a larger lookBackMs can still return
        // them.
        due != null &&
          !item.done &&
          item.id !in spoken &&
          // Nicht mehr als [lookBackMs] zurück – verhindert, dass alte, längst
          // überfällige Einträge nachträglich angesagt werden.
          nowMs >= due &&
          (nowMs - due) <= lookBackMs
      }
    // Sobald sie zurückgegeben werden, gelten sie als gesagt.
    fresh.forEach { spoken.add(it.id) }
    // Items are marked before the return, so the same list passed again yields nothing.
    return fresh
  }

  /** Der Satz, den ein TTS für [item] spricht. */
  fun utterance(item: TodoItem): String {
    // A blank title falls back to the note, then to a fixed phrase, so the sentence is never
    // empty.
    val body = item.title.ifBlank { item.note }.ifBlank { "eine Aufgabe" }
    return "Erinnerung: $body."
  }

  /** Vergisst alle bisherigen Ansagen. */
  fun reset() {
    // After a reset, items still inside the look-back window are announced again.
    spoken.clear()
  }

  /** Wie viele Einträge diese Instanz schon angesagt hat. */
  fun announcedCount(): Int = spoken.size

  companion object {
    /** Standard-Rückblick: 6 Stunden. */
    const val DEFAULT_LOOKBACK_MS: Long = 6 * 60 * 60_000L
  }
}
