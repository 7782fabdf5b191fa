/*
 * Forwards the name as given to the repository, inside a coroutine.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

/** Update the name. */
suspend fun updateName(repository: SettingsRepository, value: String) {
    repository.setName(value)
}
