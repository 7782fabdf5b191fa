/*
 * Forwards the chosen ScreenTimeout unchanged to the repository without checks; callers must run
 * in a coroutine.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.ScreenTimeout
import ai.openclaw.companion.state.SettingsRepository

/** Update the screen timeout. */
suspend fun updateScreenTimeout(repository: SettingsRepository, timeout: ScreenTimeout) {
    repository.setScreenTimeout(timeout)
}
