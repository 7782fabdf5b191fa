package ai.openclaw.companion

import ai.openclaw.companion.network.ConnectionState
import ai.openclaw.companion.state.CompanionHealth

import kotlinx.coroutines.flow.FlowCollector

internal class ClientStateCollector(
    private val coordinator: CompanionCoordinator,
    private val wasReady: Boolean,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        val connected = value.isConnected
        val ready = value.isReady
        // A client that was ready before still counts as ready while it stays connected.
        coordinator._lastClientReady = ready || (wasReady && connected)
        // States other than Connecting and Failed report zero attempts.
        val attempts = when (value) {
            is ConnectionState.Connecting -> value.attempt
            is ConnectionState.Failed -> value.attempts
            else -> 0
        }

        // Null unless Failed, so any later state clears the previous code.
        val errorCode = (value as? ConnectionState.Failed)?.lastErrorCode

        coordinator._health.value = coordinator._health.value.copy(
            connected = connected,
            reconnectAttempts = attempts,
            lastErrorCode = errorCode,
        )
        coordinator.refreshExplanation()
    }
}
