package ai.openclaw.companion.camera

/** Lebenszyklus der Frontkamera. */
sealed class CameraState {
    data object Starting : CameraState()

    /** Kamera läuft; [faceCount] ist die Zahl erkannter Gesichter. */
    data class Running(val faceCount: Int = 0) : CameraState()

    /** Die Kamera ist gestoppt. */
    data object Stopped : CameraState()

    /** Die Kamera-Permission fehlt. */
    data object PermissionDenied : CameraState()

    /** Die Kamera ist nicht verfügbar; [reason] nennt den Grund. */
    data class Unavailable(val reason: String) : CameraState()

    /** Die Kamera ist fehlgeschlagen. */
    data class Failed(val message: String, val recoverable: Boolean = true) : CameraState()

    /**
     * Only Running counts, even with faceCount 0; Starting, Stopped and every failure state report
     * false.
     */
    val isRunning: Boolean get() = this is Running
}
