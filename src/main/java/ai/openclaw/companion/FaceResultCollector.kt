package ai.openclaw.companion

import ai.openclaw.companion.camera.FaceDetectionResult

import kotlinx.coroutines.flow.FlowCollector

internal class FaceResultCollector(
    private val coordinator: CompanionCoordinator,
) : FlowCollector<FaceDetectionResult> {
    override suspend fun emit(value: FaceDetectionResult) {
        // Runs in the collecting coroutine; a slow onFaces delays later results.
        coordinator.onFaces(value)
    }
}
