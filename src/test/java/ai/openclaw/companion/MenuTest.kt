/*
 * Swipes up from the face screen to open the menu, opens the clock tile, and goes back. Each step
 * waits until the expected texts are on screen.
 */
package ai.openclaw.companion

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MenuTest {
    @Test
    fun swipeUpOpensTheMenuATileItsScreenAndBackReturns() {
        val robot = AppRobot.start(onboarded = true)
        // "Mikrofon aus" is the marker the tests use for the face screen being up.
        robot.until("showed the face") { shows("Mikrofon aus") }
        robot.press(300, dy = -400f)
        robot.until("opened the menu") { shows("Menü") && shows("Einstellungen") }
        robot.tap("Uhr")
        robot.until("opened the clock") { !shows("Einstellungen") }
        // Accepts either spelling of the clock screen's title.
        assertTrue(robot.texts().toString(), robot.shows("UHR") || robot.shows("Uhr"))
        robot.tap("Zurück")
        robot.until("returned to the menu") { shows("Einstellungen") }
    }
}
