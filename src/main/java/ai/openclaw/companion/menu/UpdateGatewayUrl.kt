/*
 * Forwards the gateway URL as given to the repository, inside a coroutine.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

/** Update the gateway URL. */
suspend fun updateGatewayUrl(repository: SettingsRepository, value: String) {
    repository.setGatewayUrl(value)
}
