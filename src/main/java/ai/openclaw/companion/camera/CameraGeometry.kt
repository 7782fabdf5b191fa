package ai.openclaw.companion.camera

/**
 * Geometrie des Kamera-Streams: Sensor-Orientierung und Höhe der Vorschau.
 */
data class CameraGeometry(
    val sensorOrientation: Int,
    val previewHeight: Int = 720,
)
