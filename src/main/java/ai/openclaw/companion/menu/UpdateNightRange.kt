package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

/** Update the night mode time range. */
suspend fun updateNightRange(repository: SettingsRepository, startMinute: Int, endMinute: Int) {
    // Both minutes are forwarded as given; range and order are not checked here.
    repository.setNightRange(startMinute, endMinute)
}
