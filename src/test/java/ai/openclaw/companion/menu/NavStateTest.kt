/*
 * Checks NavState back-stack rules and the onboarding, swipe and double-tap helpers with direct
 * values. A new NavState starts on Face, each call returns a state, and navigating to the screen
 * already shown returns the same instance.
 */
package ai.openclaw.companion.menu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class NavStateTest {
    @Test
    fun backStackRules() {
        val menu = NavState().navigate(Screen.MainMenu)
        assertSame(menu, menu.navigate(Screen.MainMenu))
        val clock = menu.navigate(Screen.Clock)
        // Face stays at the bottom of the stack when other screens are pushed.
        assertEquals(listOf(Screen.Face, Screen.MainMenu, Screen.Clock), clock.backStack)
        assertEquals(Screen.MainMenu, clock.back().current)
        assertFalse(NavState().canGoBack)
        // Going back from the root leaves the state on Face.
        assertEquals(Screen.Face, NavState().back().current)
        assertEquals(listOf(Screen.Face), clock.toRoot().backStack)
        // replaceRoot drops the whole stack and keeps only the new screen.
        assertEquals(listOf(Screen.Onboarding), clock.replaceRoot(Screen.Onboarding).backStack)
    }

    @Test
    fun onboardingStepsAndGestures() {
        assertEquals(OnboardingStep.WELCOME, OnboardingProgress(OnboardingStep.SPLASH).next())
        assertEquals(OnboardingStep.TEST, OnboardingProgress(OnboardingStep.PERMISSIONS).skipToEnd())
        // skipToEnd jumps from PERMISSIONS to TEST but leaves WELCOME where it is, and previous
        // does not move from SPLASH.
        assertEquals(OnboardingStep.WELCOME, OnboardingProgress(OnboardingStep.WELCOME).skipToEnd())
        assertEquals(OnboardingStep.SPLASH, OnboardingProgress(OnboardingStep.SPLASH).previous())

        assertEquals(SwipeGestures.Direction.Up, SwipeGestures.classify(-250f, 150f))
        // An upward move of 250 counts as Up with a sideways drift of 150, but not with 210.
        assertEquals(SwipeGestures.Direction.None, SwipeGestures.classify(-250f, 210f))
        assertEquals(SwipeGestures.Direction.None, SwipeGestures.classify(100f))
        assertEquals(true, FaceGestures.isDoubleTap(1_000, 1_300))
        // Taps 300 ms apart count as a double tap; taps at 0 and 100 ms do not.
        assertEquals(false, FaceGestures.isDoubleTap(0, 100))
    }
}
