package ai.openclaw.companion

import ai.openclaw.companion.camera.Snapshot
import ai.openclaw.companion.widgets.CameraWidgetLogic
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import gatewaystub.GatewayStub
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class CameraWidgetTest {
    /**
     * Started once per test instance. JUnit builds a new instance for each test.
     */
    private val gateway = GatewayStub(0, true).startAndWait()
    private val app = ApplicationProvider.getApplicationContext<CompanionApp>()

    @After fun stop() = gateway.stop()

    @Test
    fun withoutACameraTheSnapshotFailsVisiblyAndASnapshotReachesTheGatewayAsAnAttachment() {
        // Paired before the app starts, so the app can connect with the kept credentials.
        runBlocking { app.gatewayConnection.pairingManager().pairWithSetupCode(gateway.setupCode()) }
        val robot = AppRobot.start(onboarded = true)
        robot.until("connected") { app.gatewayConnection.client?.isConnected == true }
        // The upward drag that opens the menu.
        robot.press(300, dy = -400f)
        robot.tap("Kamera")
        robot.tap("Snapshot aufnehmen")
        // Opening the camera fails on the host, so the snapshot attempt must end in the failure
        // text.
        robot.until("showed the failure") { shows("Aufnahme fehlgeschlagen") }

        val jpeg = ByteArrayOutputStream().also {
            // A blank 64x48 bitmap encoded as JPEG at quality 90 serves as the picture's bytes.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val snapshot = Snapshot(jpeg, 64, 48, System.currentTimeMillis(), mirrored = false, reason = "Kamera-Widget")
        // Goes straight to the widget source, bypassing the camera, with the request the widget
        // logic builds from no prior state and this snapshot.
        val runId = runBlocking { app.getCoordinator().widgetSource.sendSnapshot(CameraWidgetLogic.snapshotRequest(null, snapshot)) }
        assertTrue(runId, runId.startsWith("run-"))
        // `single()` also requires that exactly one attachment arrived.
        assertEquals("image/jpeg", gateway.attachments().single().get("mimeType").asString)
    }
}
