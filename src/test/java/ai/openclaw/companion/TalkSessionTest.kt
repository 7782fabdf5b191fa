package ai.openclaw.companion

import ai.openclaw.companion.voice.WakeWordService
import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import gatewaystub.GatewayStub
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TalkSessionTest {
    private val gateway = GatewayStub(0, true).startAndWait()
    private val app = ApplicationProvider.getApplicationContext<CompanionApp>()

    @After fun stop() {
        ShadowAudioRecord.clearSource()
        gateway.stop()
    }

    /** The device's microphone: 1.2 s of a spoken-loud tone at 24 kHz, then quiet, in real time. */
    private val microphone = object : ShadowAudioRecord.AudioRecordSource {
        // The running sample count, kept across reads so the tone continues from one buffer to the
        // next.
        private var samples = 0L

        override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            // 24,000 samples a second at 2 bytes each is 48 bytes per millisecond. Sleeping
            // size/48 ms makes each read take the time the audio lasts; a 4,800-byte read waits
            // 100 ms.
            Thread.sleep(size / 48L)
            for (i in 0 until size / 2) {
                // 28,800 samples at 24 kHz is 1.2 s of a 440 Hz tone at amplitude 10,000, then
                // silence.
                val t = samples++
                val v = if (t < 28_800) (sin(2 * PI * 440 * t / 24_000) * 10_000).toInt() else 0
                // Each sample is written low byte first, then high byte.
                buffer[offset + 2 * i] = v.toByte()
                buffer[offset + 2 * i + 1] = (v shr 8).toByte()
            }
            return size
        }
    }

    @Test
    fun aWakeHitOpensATalkSessionThatSendsTheMicrophoneAndShowsTheSpokenReply() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        runBlocking { app.gatewayConnection.pairingManager().pairWithSetupCode(gateway.setupCode()) }
        val robot = AppRobot.start(onboarded = true)
        // Robolectric only records started services, so the service is built from the recorded
        // intent and is created and started by hand.
        Robolectric.buildService(WakeWordService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        robot.until("listened") { WakeWordService.isListening && app.gatewayConnection.client?.isConnected == true }

        // Set after listening has begun, so the talk session reads the tone from its start.
        ShadowAudioRecord.setSource(microphone)
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hey companion")) }
        // Delivers the wake phrase to the recognizer the service created most recently.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        robot.until("showed the spoken reply") { texts().any { it.startsWith("Du hast gesagt: [Sprache erkannt: ") } }
    }
}
