/*
 * Forwards the reactions flag as given to the repository, inside a coroutine.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

/** Toggle reactions. */
suspend fun updateReactionsEnabled(repository: SettingsRepository, enabled: Boolean) {
    repository.setReactionsEnabled(enabled)
}
