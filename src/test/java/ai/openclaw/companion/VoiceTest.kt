/*
 * Runs a whole push-to-talk turn against a GatewayStub. The test pairs with the stub's setup code,
 * turns the wake word off, starts the onboarded app and taps the talk button. It then injects a
 * recognition result through Robolectric's ShadowSpeechRecognizer and waits until the echoed
 * answer is on screen and in the stub's spoken list.
 */
package ai.openclaw.companion

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import gatewaystub.GatewayStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class VoiceTest {
    private val gateway = GatewayStub(0, true).startAndWait()
    private val app = ApplicationProvider.getApplicationContext<CompanionApp>()

    @After fun stop() = gateway.stop()

    @Test
    fun pushToTalkAsksTheGatewayShowsAndSpeaksTheAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The recognition result can only be injected once getLatestSpeechRecognizer returns a
        // recognizer, and the "listened" wait below checks for that.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        runBlocking {
            app.gatewayConnection.pairingManager().pairWithSetupCode(gateway.setupCode())
            app.gatewayConnection.companionSettings.setWakeWordEnabled(false)
        }
        val robot = AppRobot.start(onboarded = true)
        robot.until("connected") { app.gatewayConnection.client?.isConnected == true }

        robot.touch("Tippen zum Sprechen")
        robot.until("listened") { shows("Ich höre …") && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        // The heard text has spaces around it, but the expected answer has none, so the app trims
        // the text before it reaches the gateway.
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" wie spät ist es ")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        robot.until("showed the answer") { shows("Du hast gesagt: wie spät ist es") }
        robot.until("spoke the answer") { "Du hast gesagt: wie spät ist es" in gateway.spoken() }
    }
}
