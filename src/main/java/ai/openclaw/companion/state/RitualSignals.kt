package ai.openclaw.companion.state

/**
 * Perception, reduced to booleans for the core.
 */
data class RitualSignals(
    val present: Boolean = false,
    val seated: Boolean = false,
    val stoodUp: Boolean = false,
    val nightModeStarted: Boolean = false,
    /** The human has just come (back) into range. */
    val returnedAfterAbsence: Boolean = false,
    /** How long the human was away before returning. */
    val absenceMinutes: Long = 0,
    val state: CompanionState = CompanionState.WACH,
)
