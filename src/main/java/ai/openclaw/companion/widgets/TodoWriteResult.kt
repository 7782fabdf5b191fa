package ai.openclaw.companion.widgets

/**
 * Ergebnis einer Todo-Mutation.
 *
 * `Ok` trägt das betroffene [TodoItem], `Failed` den Grund des Fehlschlags.
 */
sealed interface TodoWriteResult {
    data class Ok(val item: TodoItem) : TodoWriteResult
    /**
     * Failed carries no item, only the reason text.
     */
    data class Failed(val reason: String) : TodoWriteResult
}
