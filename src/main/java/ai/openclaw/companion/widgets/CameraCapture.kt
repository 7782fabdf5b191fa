package ai.openclaw.companion.widgets

import ai.openclaw.companion.camera.Snapshot

/**
 * Kamera-Ausloeser fuer Widget-Quick-Actions.
 */
interface CameraCapture {
  /**
   * Nimmt ein Bild auf; [reason] beschreibt den Anlass der Aufnahme.
   */
  suspend fun snapshot(reason: String): Snapshot
}
