/*
 * Checks widget data that comes through the gateway. Weather and to-dos are reached through the
 * menu, a due to-do is spoken as a reminder and marked done by a tap, and RpcWidgetGateway answers
 * a question after its session has grown past the history pages. The expected answers show the
 * stub replying with "Du hast gesagt: " followed by the question.
 */
package ai.openclaw.companion

import ai.openclaw.companion.network.GatewayParams
import ai.openclaw.companion.widgets.RpcWidgetGateway
import ai.openclaw.companion.widgets.TodoLogic
import androidx.test.core.app.ApplicationProvider
import gatewaystub.GatewayStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class WidgetsTest {
    private val gateway = GatewayStub(0, true).startAndWait()
    private val app = ApplicationProvider.getApplicationContext<CompanionApp>()

    @After fun stop() = gateway.stop()

    @Test
    fun weatherAndToDosComeFromTheGatewayAndADueToDoIsSpoken() {
        runBlocking { app.gatewayConnection.pairingManager().pairWithSetupCode(gateway.setupCode()) }
        val robot = AppRobot.start(onboarded = true)
        robot.until("connected") { app.gatewayConnection.client?.isConnected == true }
        runBlocking {
            // The due time is 60 000 ms in the past, so the to-do is already due when the widgets
            // read it, which triggers the spoken reminder below.
            app.getCoordinator().widgetSource.addTodo(TodoLogic.VoiceIntent("Milch kaufen", System.currentTimeMillis() - 60_000))
        }

        robot.press(300, dy = -400f)
        robot.tap("Wetter")
        robot.until("showed the weather") { shows("Leicht bewölkt") && shows("Bozen") }
        // Only the leading "21" of the temperature is checked, and on failure the message lists
        // every text on screen.
        assertTrue(robot.texts().toString(), robot.texts().any { it.startsWith("21") })

        robot.tap("Zurück")
        robot.tap("Todos")
        robot.until("listed the to-do from the gateway") { shows("1 offen · 1 gesamt") }
        robot.until("spoke the reminder") { "Erinnerung: Milch kaufen." in gateway.spoken() }
        robot.until("showed the row") { shows("Offen: Milch kaufen") }
        // The row is looked up by prefix because its label may carry more text after "Offen: Milch
        // kaufen".
        robot.tap(robot.texts().first { it.startsWith("Offen: Milch kaufen") })
        robot.until("toggled it at the gateway") {
            // The toggle is confirmed by reading the to-dos back from widgetSource until the
            // single item is done.
            runBlocking { app.getCoordinator().widgetSource.todos() }.items.single().done
        }
    }

    @Test
    fun aWidgetAskIsAnsweredAfterItsSessionOutgrewTheHistoryPages() {
        runBlocking { app.gatewayConnection.pairingManager().pairWithSetupCode(gateway.setupCode()) }
        val client = app.gatewayConnection.reconnectLast()!!
        // Polls up to 200 times at 50 ms, about 10 s, and carries on even if the client never
        // connects.
        repeat(200) { if (!client.isConnected) Thread.sleep(50) }
        val widgets = RpcWidgetGateway({ client }, askTimeoutMs = 10_000)
        runBlocking {
            // 801 earlier asks: more than 40 pages of 40 messages.
            repeat(801) { client.sendRpc("chat.send", GatewayParams.chatSend(widgets.askSessionKey("default"), "Frage $it", "fill-$it")) }
            // The ask uses the same askSessionKey("default") session as the 801 fill messages. If
            // each of those gets an answer, the session holds 1 602 messages, two more than 40 ×
            // 40, so the reply has to be found beyond that history.
            assertEquals("Du hast gesagt: Wie spät ist es?", widgets.ask("Wie spät ist es?"))
        }
    }
}
