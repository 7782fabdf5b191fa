/*
 * Suspends while handing the verbose logging flag to the repository's matching setter.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

suspend fun setVerboseLogging(repository: SettingsRepository, enabled: Boolean) =
    repository.setVerboseLogging(enabled)
