package ai.openclaw.companion

import ai.openclaw.companion.state.CompanionSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotCollector(
    private val coordinator: CompanionCoordinator,
) : FlowCollector<CompanionSnapshot> {
    override suspend fun emit(value: CompanionSnapshot) {
        // Each snapshot overwrites the previous one; only the latest stays readable.
        coordinator._snapshotRelay.value = value
    }
}
