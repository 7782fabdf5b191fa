/*
 * Forwards the chosen ReconnectMode unchanged to the repository; callers must be in a coroutine.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.ReconnectMode
import ai.openclaw.companion.state.SettingsRepository

/** Update the reconnect mode. */
suspend fun updateReconnect(repository: SettingsRepository, mode: ReconnectMode) {
    repository.setReconnect(mode)
}
