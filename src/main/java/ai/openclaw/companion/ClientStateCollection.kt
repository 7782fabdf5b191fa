package ai.openclaw.companion

import ai.openclaw.companion.network.GatewayClient

private suspend fun collectClientState(
    client: GatewayClient,
    coordinator: CompanionCoordinator,
    wasReady: Boolean,
) {
    // Returns only when client.state completes or the calling coroutine is cancelled.
    client.state.collect(ClientStateCollector(coordinator, wasReady))
}
