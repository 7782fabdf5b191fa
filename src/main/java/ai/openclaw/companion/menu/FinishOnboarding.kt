/*
 * Saves that onboarding is done, rewinds the step to SPLASH, and restarts navigation at the face.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository
import androidx.compose.runtime.MutableState

internal suspend fun finishOnboarding(
    repository: SettingsRepository,
    onboardingStep: MutableState<OnboardingStep>,
    nav: MutableState<NavState>
) {
    repository.setOnboardingCompleted(true)
    onboardingStep.value = OnboardingStep.SPLASH
    // Drops every earlier screen from navigation.
    nav.value = NavState(listOf(Screen.Face))
}
