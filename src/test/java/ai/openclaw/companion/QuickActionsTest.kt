package ai.openclaw.companion

import ai.openclaw.companion.widgets.QuickAction
import ai.openclaw.companion.widgets.QuickActionsRepository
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

        robot.until("showed the tiles") { shows("Lautstärke an") }
        // From muted, the volume action steps to the comfortable level and says so.
        robot.tap("Lautstärke an")
        assertTrue(robot.texts().toString(), robot.shows("Lautstärke 8"))

        robot.tap("Anpassen")
        robot.tap("Screenshot an")
        val repository = QuickActionsRepository.from(app)
        robot.until("hid the screenshot tile") { QuickAction.SCREENSHOT !in runBlocking { repository.actions.first() } }
        robot.restart()
        assertEquals(QuickAction.DEFAULT_ORDER - QuickAction.SCREENSHOT, runBlocking { repository.actions.first() })
    }
}
