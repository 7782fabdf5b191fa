/*
 * Follows the wake-word service from start to reboot. The test plays the system's part by building
 * and starting the WakeWordService that the coordinator asked for, and checks the service's
 * listening flag, the "hört zu" text and the foreground notification title. A recognised "hey
 * companion" must set the coordinator snapshot's reason to WAKE_WORD, and a BOOT_COMPLETED
 * broadcast must start the same service again.
 */
package ai.openclaw.companion

import ai.openclaw.companion.state.WakeTrigger
import ai.openclaw.companion.voice.WakeWordService
import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import gatewaystub.GatewayStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class WakeWordTest {
    private val gateway = GatewayStub(0, true).startAndWait()
    private val app = ApplicationProvider.getApplicationContext<CompanionApp>()

    @After fun stop() = gateway.stop()

    @Test
    fun theServiceListensInTheForegroundAWakeHitWakesTheCompanionAndBootRestartsIt() {
        // Notification permission is granted along with recording because the service's foreground
        // notification is read below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        runBlocking { app.gatewayConnection.pairingManager().pairWithSetupCode(gateway.setupCode()) }
        val robot = AppRobot.start(onboarded = true)

        // The system's part: the service the coordinator started is created and started.
        val started = shadowOf(app).nextStartedService
        assertEquals(WakeWordService::class.java.name, started.component?.className)
        // startCommand(0, 1) delivers the captured start intent with flags 0 and start id 1.
        val service = Robolectric.buildService(WakeWordService::class.java, started).create().startCommand(0, 1).get()
        robot.until("listened") { WakeWordService.isListening && shows("hört zu") }
        assertEquals("OpenClaw Companion",
            shadowOf(service).lastForegroundNotification.extras.getString("android.title"))

        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hey companion")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        // Any result text reaching the recognizer while the service listens counts as a wake hit
        // here; the test checks only the resulting snapshot reason.
        robot.until("woke by the wake word") { app.getCoordinator().snapshot.value.reason == WakeTrigger.WAKE_WORD }

        // This drains every start already queued, so the peek below can only see a start caused by
        // the boot broadcast.
        while (shadowOf(app).nextStartedService != null) Unit
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        robot.until("restarted after boot") { shadowOf(app).peekNextStartedService()?.component?.className == WakeWordService::class.java.name }
    }
}
