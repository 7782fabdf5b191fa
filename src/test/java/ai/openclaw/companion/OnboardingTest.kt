/*
 * Walks a first start through onboarding and checks that the name typed there and the completion
 * flag are stored. A restart must then go straight to the face.
 */
package ai.openclaw.companion

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class OnboardingTest {
    @Test
    fun firstStartWalksTheOnboardingToTheFaceAndARestartSkipsIt() {
        // No `onboarded` flag, so the app starts at onboarding's first page.
        val robot = AppRobot.start()
        assertTrue(robot.texts().toString(), robot.shows("Hallo!"))
        robot.tap("Weiter")
        // Types into the field labelled with the name question.
        robot.type("Wie soll ich heißen?", "Herr Max")
        assertTrue("typed as typed: ${robot.texts()}", robot.shows("Herr Max"))
        robot.tap("Weiter")
        assertTrue(robot.shows("Berechtigungen"))
        // Skips the permissions page without granting anything.
        robot.tap("Überspringen")
        robot.tap("Fertig")
        // Onboarding is over when neither of its buttons is on screen.
        robot.until("left the onboarding") { !shows("Fertig") && !shows("Weiter") }

        robot.restart()
        robot.until("showed the face") { shows("Mikrofon aus") }
        assertFalse(robot.texts().toString(), robot.shows("Hallo!"))
        // Reads the stored settings directly, independent of what the screen shows.
        val settings = runBlocking { robot.app.gatewayConnection.companionSettings.settings.first() }
        assertTrue(settings.onboardingCompleted)
        assertEquals("Herr Max", settings.name)
    }
}
