package ai.openclaw.companion.camera

/** Why the device woke. */
enum class WakeReason {
    /** Motion crossed the wake threshold. */
    MOTION,
    /** A face appeared after a held absence — wake even if no motion crossed threshold. */
    FACE_APPEARED,
}
