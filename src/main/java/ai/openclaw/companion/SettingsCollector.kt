package ai.openclaw.companion

import ai.openclaw.companion.state.CompanionSettings

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsCollector(
    private val coordinator: CompanionCoordinator,
) : FlowCollector<CompanionSettings> {
    override suspend fun emit(value: CompanionSettings) {
        // Each settings value is applied before the next one is collected.
        coordinator.applySettings(value)
    }
}
