package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

/** Update the reconnect interval in seconds. */
suspend fun updateReconnectInterval(repository: SettingsRepository, seconds: Int) {
    // Zero or negative seconds are not rejected here; the value is forwarded unchanged.
    repository.setReconnectIntervalSeconds(seconds)
}
