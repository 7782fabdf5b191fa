package ai.openclaw.companion.voice

/**
 * Outcome of trying to start the voice service: it either came up, or a
 * concrete [issue] explains why it didn't.
 */
data class WakeServiceStart(val started: Boolean, val issue: WakeServiceIssue?)
