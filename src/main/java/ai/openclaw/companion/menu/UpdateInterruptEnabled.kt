/*
 * Forwards the interrupt flag as given to the repository, inside a coroutine.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

/** Toggle interrupt. */
suspend fun updateInterruptEnabled(repository: SettingsRepository, enabled: Boolean) {
    repository.setInterruptEnabled(enabled)
}
