/*
 * Forwards the night mode flag as given to the repository, inside a coroutine.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

/** Toggle night mode. */
suspend fun updateNightMode(repository: SettingsRepository, enabled: Boolean) {
    repository.setNightMode(enabled)
}
