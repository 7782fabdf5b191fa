package ai.openclaw.companion

import ai.openclaw.companion.voice.RealtimeState

import kotlinx.coroutines.flow.FlowCollector

internal class VoiceStateCollector(
    private val coordinator: CompanionCoordinator,
) : FlowCollector<RealtimeState> {
    override suspend fun emit(value: RealtimeState) {
        // Call and voice state always receive the same value.
        coordinator._callState.value = value
        coordinator._voiceState.value = value

        // Connecting or listening again clears the last session error.
        if (value == RealtimeState.CONNECTING || value == RealtimeState.LISTENING) {
            coordinator._sessionError.value = null
        }

        // Runs last so it sees both state fields and any cleared error.
        coordinator.refreshVoiceStatus()
    }
}
