/*
 * Suspends while handing the weather widget on/off flag to the repository's setter.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

suspend fun setWeatherWidget(repository: SettingsRepository, enabled: Boolean) =
    repository.setWeatherWidget(enabled)
