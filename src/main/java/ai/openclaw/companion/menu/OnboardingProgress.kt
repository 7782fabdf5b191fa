package ai.openclaw.companion.menu

/** Where the first-run setup is — navigation over [OnboardingStep]. */
data class OnboardingProgress(val step: OnboardingStep) {
  /**
   * Zero-based ordinal, so fraction is 1/5 = 0.2 on SPLASH and 5/5 = 1.0 on TEST.
   */
  val index: Int
    get() = step.ordinal

  /** Completed share of the steps, 0..1. */
  val fraction: Float
    get() = (index + 1).toFloat() / OnboardingStep.TOTAL

  /** Number of filled progress dots. */
  val filledDots: Int
    get() = index + 1

  val canGoBack: Boolean
    get() = index > 0

  /**
   * Both helpers clamp at the ends: next() on TEST stays TEST, previous() on SPLASH stays SPLASH.
   */
  fun next(): OnboardingStep = OnboardingStep.entries.getOrElse(index + 1) { OnboardingStep.TEST }

  fun previous(): OnboardingStep = OnboardingStep.entries.getOrElse(index - 1) { OnboardingStep.SPLASH }

  /** Skip only applies to the steps that allow it. */
  fun skipToEnd(): OnboardingStep = if (step.canSkip) OnboardingStep.TEST else step
}
