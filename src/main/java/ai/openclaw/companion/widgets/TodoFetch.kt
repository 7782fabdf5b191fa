package ai.openclaw.companion.widgets

/**
 * Ergebnis eines Abrufs: die Einträge und – wenn der Abruf scheiterte – eine
 * Fehlermeldung.
 */
data class TodoFetch(
  val items: List<TodoItem>,
  val error: String? = null,
)
