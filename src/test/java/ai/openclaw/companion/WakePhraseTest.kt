/*
 * Checks that a wake phrase typed in settings is kept in the coordinator's settings, sent to the
 * GatewayStub on request and confirmed after leaving settings. The stub records the trigger in
 * lower case ("hallo max"), while the settings keep "Hallo Max" as typed.
 */
package ai.openclaw.companion

import androidx.test.core.app.ApplicationProvider
import gatewaystub.GatewayStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class WakePhraseTest {
    private val gateway = GatewayStub(0, true).startAndWait()

    @After fun stop() = gateway.stop()

    @Test
    fun thePhraseTypedInSettingsIsSentToTheGateway() {
        val app = ApplicationProvider.getApplicationContext<CompanionApp>()
        runBlocking { app.gatewayConnection.pairingManager().pairWithSetupCode(gateway.setupCode()) }
        val robot = AppRobot.start(onboarded = true)
        robot.until("connected") { app.gatewayConnection.client?.isConnected == true }
        // The upward drag, 400 px from y 300, brings up the menu that holds "Einstellungen".
        robot.press(300, dy = -400f)
        robot.tap("Einstellungen")
        robot.type("Wake-Wort", "Hallo Max")
        robot.until("kept the phrase") { app.getCoordinator().settings.value.wakePhrase == "Hallo Max" }
        robot.tap("Wake-Wort ans Gateway senden")
        robot.until("synced the phrase") { gateway.wakeTriggers() == listOf("hallo max") }
        robot.tap("Zurück")
        robot.tap("Zurück")
        // The confirmation is only expected once both back taps have left settings and the menu.
        robot.until("confirmed it") { shows("Wake-Wort gespeichert") }
    }
}
