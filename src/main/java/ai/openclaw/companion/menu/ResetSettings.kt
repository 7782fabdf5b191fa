/*
 * Resets stored settings through the repository, passing true to reset.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

internal suspend fun resetSettings(repository: SettingsRepository) {
    repository.reset(true)
}
