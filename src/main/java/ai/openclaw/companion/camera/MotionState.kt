package ai.openclaw.companion.camera

/** Detector state machine. */
enum class MotionState { IDLE, STILL, MOTION, WAKE }
