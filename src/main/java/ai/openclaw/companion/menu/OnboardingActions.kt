package ai.openclaw.companion.menu

/** Callbacks for the interactive setup steps. */
interface OnboardingActions {
  fun setName(value: String)

  fun requestPermissions()

  fun pairWithGateway()

  /**
   * Step moves go through these callbacks; OnboardingProgress only computes the target step.
   */
  fun next()

  fun skip()

  fun back()

  fun finish()
}
