package ai.openclaw.companion.widgets

/**
 * Ein Eintrag aus der To-do-Liste. Optionale [dueAtMs]- und [note]-Felder
 * machen ihn zugleich zur Erinnerung, ohne einen zweiten Typ.
 */
data class TodoItem(
  /** Eindeutige Kennung des Eintrags. */
  val id: String,
  val title: String,
  val done: Boolean = false,
  /** Epochen-Millisekunden. Gesetzt = dieser Eintrag ist eine Erinnerung (s. [isReminder]). */
  val dueAtMs: Long? = null,
  val note: String = "",
) {
  /** Hat dieser Eintrag eine Fälligkeit, also ist er eine Erinnerung. */
  val isReminder: Boolean get() = dueAtMs != null

  /**
   * This is an alias for id. ReminderScheduler dedups on id, so items sharing an id are announced
   * once per instance.
   */
  val key: String get() = id
}
