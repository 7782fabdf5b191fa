/*
 * Forwards the moods flag as given to the repository, inside a coroutine.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

/** Toggle moods. */
suspend fun updateMoodsEnabled(repository: SettingsRepository, enabled: Boolean) {
    repository.setMoodsEnabled(enabled)
}
