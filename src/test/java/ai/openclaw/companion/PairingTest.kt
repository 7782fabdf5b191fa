/*
 * Pairs through the app's pairing screen with a setup code pasted in. Along the way it checks that
 * a second tap does not start a second pairing, and that an expired code is reported and can be
 * replaced. After approval it checks that the settings show the connection. A fresh
 * `GatewayConnection` must then find the same device id and reconnect with the kept token.
 */
package ai.openclaw.companion

import ai.openclaw.companion.network.GatewayConnection
import gatewaystub.GatewayStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class PairingTest {
    private val gateway = GatewayStub(0, false).startAndWait()

    @After fun stop() = gateway.stop()

    @Test
    fun thePrintedSetupCodePairsThroughTheScreenAndTheKeptTokenConnectsAgain() {
        val robot = AppRobot.start()
        // Three "Weiter" taps step through onboarding to its connect button.
        robot.tap("Weiter")
        robot.tap("Weiter")
        robot.tap("Weiter")
        robot.tap("QR scannen / verbinden")
        robot.until("opened the pairing screen") { shows("Connect to your Gateway") }
        // The field is found by its label text.
        val field = "Settings → Devices → Pair device, then scan the QR code."
        robot.type(field, gateway.setupCode(), paste = true)
        robot.tap("Connect")
        robot.until("polled for approval") { texts().any { it.startsWith("Waiting for approval (") } }
        // A second tap while approval is awaited starts no second pairing.
        robot.tap("Connect")
        // "Connecting…" would show that a new pairing had started.
        assertFalse(robot.texts().toString(), robot.shows("Connecting…"))
        // The code expires while it waits: that is said, and a new code pairs.
        gateway.renewBootstrapToken()
        robot.until("said the code expired") { shows("The setup code expired. Create a new one.") }
        // `setupCode()` now carries the renewed token.
        robot.type(field, gateway.setupCode(), paste = true)
        robot.tap("Connect")
        robot.until("waited for approval") { texts().any { it.startsWith("Waiting for approval") } }
        // Exactly one pairing was waiting, so the earlier second tap left nothing extra behind.
        assertEquals(1, gateway.approvePending())
        robot.until("paired and connected") { app.gatewayConnection.client?.isConnected == true }
        robot.press(300, dy = -400f)
        robot.tap("Einstellungen")
        robot.until("showed the connection") { shows("Verbunden") }

        // A new start of the app's connection finds the credentials and the device key it kept.
        val again = GatewayConnection(robot.app)
        assertEquals(robot.app.gatewayConnection.deviceId, again.deviceId)
        val client = again.reconnectLast()!!
        robot.until("connected again with the device token") { client.isConnected }
    }
}
