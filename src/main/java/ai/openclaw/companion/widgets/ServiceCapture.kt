package ai.openclaw.companion.widgets

import ai.openclaw.companion.camera.CameraService
import ai.openclaw.companion.camera.Snapshot

/** Bindet eine CameraService-Instanz an den Kamera-Vertrag [CameraCapture]. */
class ServiceCapture(
  private val service: CameraService,
) : CameraCapture {
  /**
   * The reason string is passed to the service unchanged; no frame (no bound camera, timeout)
   * is a failure, as callers expect of [CameraCapture.snapshot].
   */
  override suspend fun snapshot(reason: String): Snapshot =
    service.takeSnapshot(reason) ?: throw IllegalStateException("Kein Kamerabild")
}
