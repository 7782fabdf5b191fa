package ai.openclaw.companion.state

/** How the user responded to a proactive hint (used for learning/throttling). */
enum class HintResponse {
  /**
   * Accepting resets the ignore streak and lifts any category suppression.
   */
  ACCEPTED,

  /** No reaction from the user. */
  IGNORED,

  /** Explicitly rejected by the user. */
  REJECTED,
}
