package ai.openclaw.companion.camera

/** Der Grund, warum die Kamera des Companions blind ist. */
enum class BlindReason {
    PERMISSION_DENIED,
    /**
     * Checked first, so it wins even when the permission is also missing.
     */
    NO_CAMERA,
}
