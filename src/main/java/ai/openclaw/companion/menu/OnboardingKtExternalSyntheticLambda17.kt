package ai.openclaw.companion.menu

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Captures the onboarding content's arguments so it can be invoked again with a composer. */
class OnboardingKtExternalSyntheticLambda17(
  val progress: OnboardingProgress,
  val nameText: String,
  val actions: OnboardingActions,
  val modifier: Modifier,
  val statusText: String,
  val flag1: Boolean,
  val flag2: Boolean,
  val flag3: Boolean,
  val flag4: Boolean,
  val flag5: Boolean,
  val listenState: VoiceListenState,
  val intArg: Int,
  val changedFlags: Int,
  val changedFlags1: Int,
  val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {
  /**
   * Passes every captured value unchanged, plus the composer and changed mask. The argument order
   * must match onboardingContent's parameter list, or values land in the wrong parameters.
   */
  override fun invoke(composer: Composer, changed: Int): Any? =
    onboardingContent(
      progress, nameText, actions, modifier, statusText, flag1, flag2, flag3, flag4, flag5,
      listenState, intArg, changedFlags, changedFlags1, defaultFlags, composer, changed,
    )
}
