/*
 * Replaces the Compose-held settings with a new snapshot, so readers of that state recompose.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.CompanionSettings
import androidx.compose.runtime.MutableState

internal suspend fun applySettings(settingsState: MutableState<CompanionSettings>, settings: CompanionSettings) {
    settingsState.value = settings
}
