/*
 * Passes the given name, unchanged, to the repository's setName.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

internal suspend fun saveName(repository: SettingsRepository, value: String) {
    repository.setName(value)
}
