/*
 * Suspends while handing the wake word on/off flag to the repository's setter.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

suspend fun setWakeWordEnabled(repository: SettingsRepository, enabled: Boolean) = repository.setWakeWordEnabled(enabled)
