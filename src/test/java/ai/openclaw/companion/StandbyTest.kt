/*
 * Sets the night range to the two hours around the current local time, starts the app, and expects
 * the window to dim and the standby clock to show the current hour.
 */
package ai.openclaw.companion

import androidx.test.core.app.ApplicationProvider
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class StandbyTest {
    @Test
    fun inTheNightRangeTheStandbyClockShowsAndTheScreenDims() {
        val now = LocalTime.now()
        // Minutes since midnight. At 14:30, for example, this is 870, and the range becomes 810 to
        // 930.
        val minute = now.hour * 60 + now.minute
        runBlocking {
            ApplicationProvider.getApplicationContext<CompanionApp>().gatewayConnection.companionSettings
                .setNightRange(minute - 60, minute + 60)
        }
        val robot = AppRobot.start(onboarded = true)
        // Dimming means the activity window's brightness is 0.01.
        robot.until("dimmed the screen") { activity.window.attributes.screenBrightness == 0.01f }
        // Two-digit hour; at 09:05 the clock must show a text starting with "09".
        val clock = "%02d".format(LocalTime.now().hour)
        assertTrue(robot.texts().toString(), robot.texts().any { it.startsWith(clock) })
    }
}
