package ai.openclaw.companion

import ai.openclaw.companion.state.CompanionAutonomy

private suspend fun collectSnapshots(
    engine: CompanionAutonomy,
    coordinator: CompanionCoordinator,
) {
    // Collects the nested engine's snapshot flow, not one on CompanionAutonomy.
    engine.engine.snapshot.collect(SnapshotCollector(coordinator))
}
