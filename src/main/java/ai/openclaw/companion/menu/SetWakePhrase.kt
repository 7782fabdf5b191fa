/*
 * Suspends while passing the wake phrase string, unchanged, to the repository's setter.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

suspend fun setWakePhrase(repository: SettingsRepository, value: String) = repository.setWakePhrase(value)
