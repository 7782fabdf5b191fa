/*
 * Turns off the moods switch on the settings screen, checks that the stored value survives a
 * restart, then resets the settings. After the reset, every stored value must equal the defaults,
 * except that onboarding stays completed.
 */
package ai.openclaw.companion

import ai.openclaw.companion.state.CompanionSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class SettingsTest {
    /**
     * Reads the stored settings rather than the screen.
     */
    private fun AppRobot.stored() = runBlocking { app.gatewayConnection.companionSettings.settings.first() }

    @Test
    fun aSwitchOnTheSettingsScreenIsKeptAcrossARestartAndResetRestoresIt() {
        val robot = AppRobot.start(onboarded = true)
        robot.press(300, dy = -400f)
        robot.tap("Einstellungen")
        robot.until("opened the settings") { shows("PERSÖNLICHKEIT") }
        robot.tap("Launen")
        // The switch starts on, so one tap must store it as off.
        robot.until("stored the switch") { !stored().moodsEnabled }

        robot.restart()
        assertEquals(false, robot.stored().moodsEnabled)
        robot.press(300, dy = -400f)
        robot.tap("Einstellungen")
        robot.tap("Zurücksetzen")
        robot.until("reset the settings") { stored().moodsEnabled }
        // Data-class equality compares every setting at once against the defaults with onboarding
        // completed.
        assertEquals(CompanionSettings(onboardingCompleted = true), robot.stored())
    }
}
