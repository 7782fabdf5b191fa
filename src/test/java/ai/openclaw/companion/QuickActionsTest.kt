/*
 * Opens the quick-actions panel from the menu, checks that the volume action sets the music stream
 * and that its tile follows, then hides the screenshot tile in edit mode. The hidden tile must
 * still be missing from the stored order after a restart.
 */
package ai.openclaw.companion

import ai.openclaw.companion.widgets.QuickAction
import ai.openclaw.companion.widgets.QuickActionsRepository
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class QuickActionsTest {
    @Test
    fun theTileOpensThePanelWhoseActionsActAndWhoseEditsAreKept() {
        val app = ApplicationProvider.getApplicationContext<CompanionApp>()
        val robot = AppRobot.start(onboarded = true)
        robot.press(300, dy = -400f)
        robot.tap("Schnellzugriff")
        robot.until("opened the panel") { shows("SCHNELLZUGRIFF") }

        robot.until("showed the tiles") { shows("Lautstärke aus") }
        // From muted, the volume action sets the comfortable level, says so, and the tile reads on.
        robot.tap("Lautstärke aus")
        // The level is shown right after the tap.
        assertTrue(robot.texts().toString(), robot.shows("Lautstärke 8"))
        // Level 8 on the music stream, the same number the screen showed.
        assertEquals(8, app.getSystemService(AudioManager::class.java)!!.getStreamVolume(AudioManager.STREAM_MUSIC))
        robot.until("read the volume as on") { shows("Lautstärke an") }

        robot.tap("Anpassen")
        robot.tap("Screenshot aus")
        val repository = QuickActionsRepository.from(app)
        // Storage is written asynchronously, so the test waits until the repository no longer
        // lists the screenshot action.
        robot.until("hid the screenshot tile") { QuickAction.SCREENSHOT !in runBlocking { repository.actions.first() } }
        robot.restart()
        // Exactly the default order with only the screenshot action removed.
        assertEquals(QuickAction.DEFAULT_ORDER - QuickAction.SCREENSHOT, runBlocking { repository.actions.first() })
    }
}
