package ai.openclaw.companion

import ai.openclaw.companion.face.FaceController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Copies the coordinator's latest gaze into the face controller about every 16 ms. */
suspend fun CoroutineScope.syncGaze(
  controller: FaceController,
  coordinator: CompanionCoordinator,
) {
  while (isActive) {
    controller.targetGazeX = coordinator.lastGaze.lookX
    controller.targetGazeY = coordinator.lastGaze.lookY
    controller.gazeAvailable = coordinator.gazeAvailable
    // 16 ms is about one frame at 60 Hz; cancelling the scope ends the loop.
    delay(16)
  }
}
