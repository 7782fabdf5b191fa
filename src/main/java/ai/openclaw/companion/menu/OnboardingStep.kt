package ai.openclaw.companion.menu

/**
 * The first-run setup: a five-step walkthrough ending at the [TEST] step.
 */
enum class OnboardingStep(val title: String, val position: Int) {
  /**
   * Declaration order is the walk order; position repeats ordinal + 1, so both must change
   * together.
   */
  SPLASH("Hallo!", 1),
  WELCOME("Willkommen", 2),
  PERMISSIONS("Berechtigungen", 3),
  GATEWAY("Gateway", 4),
  TEST("Test", 5),
  ;

  val isLast: Boolean
    get() = this == entries.last()

  /** Skipping is offered on the permissions and gateway steps only. */
  val canSkip: Boolean
    get() = this == GATEWAY || this == PERMISSIONS

  companion object {
    /**
     * Derived from entries, so adding a step also changes fraction's denominator.
     */
    val TOTAL: Int
      get() = entries.size
  }
}
