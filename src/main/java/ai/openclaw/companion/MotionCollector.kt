package ai.openclaw.companion

import ai.openclaw.companion.camera.MotionResult

import kotlinx.coroutines.flow.FlowCollector

internal class MotionCollector(
    private val coordinator: CompanionCoordinator,
) : FlowCollector<MotionResult> {
    override suspend fun emit(value: MotionResult) {
        // Forwards each motion result unfiltered to coordinator.sitting.
        coordinator.sitting.onMotion(value)
    }
}
