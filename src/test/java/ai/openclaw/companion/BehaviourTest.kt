package ai.openclaw.companion

import ai.openclaw.companion.camera.Box
import ai.openclaw.companion.camera.CameraService
import ai.openclaw.companion.camera.CameraState
import ai.openclaw.companion.camera.DetectedFace
import ai.openclaw.companion.camera.FaceEngine
import ai.openclaw.companion.camera.LumaFrame
import ai.openclaw.companion.state.CompanionState
import ai.openclaw.companion.voice.WakeWordService
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import gatewaystub.GatewayStub
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The device's camera model: it sees a face where the test puts one. */
class SeenFace : FaceEngine {
    /**
     * Volatile so that a box the test sets is seen by whichever thread calls `detect`. Null means
     * no face is in view.
     */
    @Volatile var at: Box? = null
    /**
     * Ignores the frame and its rotation. It reports one face with tracking id 1 at `at`, or an
     * empty list while `at` is null.
     */
    override fun detect(luma: LumaFrame, rotationDegrees: Int) =
        listOfNotNull(at?.let { DetectedFace(1, it, 0f, 0f, 1f, 1f, 0f, trackingId = 1) })
    override fun close() {}
}

/** A 320x240 camera frame of one grey level, taken at [atMs] of the camera's clock. */
fun cameraFrame(atMs: Long, grey: Int = 0) = LumaFrame.of(320, 240, atMs, ByteArray(320 * 240) { grey.toByte() })

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class BehaviourTest {
    // The same application instance that `AppRobot` and the app's own coordinator use, so settings
    // and pairing written here are seen there.
    private val app = ApplicationProvider.getApplicationContext<CompanionApp>()
    private val seen = SeenFace()
    private var gateway: GatewayStub? = null

    @After fun stop() { gateway?.stop() }

    // Advances the main looper's clock by `ms`, then sleeps 20 ms of real time so that threads
    // outside the main looper can also run.
    private fun idle(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(20)
    }

    /** Hands frames to the camera's analysis one by one, as the camera delivers them. */
    private fun CameraService.see(vararg frames: LumaFrame) = frames.forEach { analyze(it, 0); idle() }

    /** Someone sits in front of the camera for eleven minutes, then gets up and walks away. */
    private fun CameraService.sitAndGetUp(t0: Long) {
        // Puts a face in the left-middle of the 320x240 frame. Two frames eleven minutes apart
        // (660,000 ms) show it at the start and at the end of the sit.
        seen.at = Box(120f, 80f, 200f, 160f)
        see(cameraFrame(t0), cameraFrame(t0 + 660_000))
        seen.at = null
        // Four faceless frames, one second apart, alternating grey 200 and 0. At t0 = 1,000,000
        // they fall at 1,661,000 through 1,664,000 ms.
        see(*(1..4).map { cameraFrame(t0 + 660_000 + it * 1_000L, if (it % 2 == 1) 200 else 0) }.toTypedArray())
    }

    /** A Wednesday, 18:00: inside the evening ritual's window, whatever day the test runs on. */
    private var now = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY)).atTime(18, 0)
        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** The app's coordinator as CompanionApp joins it, on a clock the test sets. */
    private fun eveningCoordinator() = CompanionCoordinator(app, app.gatewayConnection, clock = { now }).apply {
        // Gives the coordinator a camera whose detector is `seen`, so faces appear only where the
        // test places them.
        cameraFactory = { CameraService(app, faceEngine = seen) }
        start()
    }

    @Test
    fun motionInFrontOfTheCameraWakesTheSleepingCompanion() {
        val coordinator = eveningCoordinator()
        // Moves the coordinator clock 16 minutes, to 18:16, with no face or motion seen since
        // start.
        now += 16 * 60_000
        idle(3_000)
        assertEquals(CompanionState.SCHLAFEND, coordinator.snapshot.value.state)
        // Four faceless frames 100 ms apart with grey alternating 200, 0, 200, 0, so every pixel
        // changes from one frame to the next.
        coordinator.camera.see(*(1..4).map { cameraFrame(it * 100L, if (it % 2 == 1) 200 else 0) }.toTypedArray())
        idle(3_000)
        assertEquals(CompanionState.WACH, coordinator.snapshot.value.state)
        coordinator.close()
    }

    /** Runs the app until [done] holds, for at most 40 s of app time. */
    private fun until(done: () -> Boolean) = repeat(400) { if (!done()) idle() }

    /** The gateway stand-in in-process, with the app paired to it. */
    private fun pairedGateway() = GatewayStub(0, true).startAndWait().also {
        gateway = it
        runBlocking { app.gatewayConnection.pairingManager().pairWithSetupCode(it.setupCode()) }
    }

    @Test
    fun theNightRangeBeginningSaysGoodNight() {
        val gateway = pairedGateway()
        val coordinator = eveningCoordinator()
        // `until` idles up to 400 times 100 ms and skips idling once the condition holds. It does
        // not fail on its own, so the assertions that follow are the real checks.
        until { app.gatewayConnection.client?.isConnected == true }
        idle(3_000)
        // 18:00 plus 4 h 30 min is 22:30 on the same Wednesday.
        now += 4 * 3_600_000 + 30 * 60_000
        until { gateway.spoken().isNotEmpty() }
        // Exactly one utterance: the good-night line and nothing else.
        assertEquals(listOf("Gute Nacht. Schlaf gut."), gateway.spoken())
        coordinator.close()
    }

    @Test
    fun gettingUpAfterALongSitSpeaksTheEveningRitualOnceADay() {
        val gateway = pairedGateway()
        val coordinator = eveningCoordinator()
        until { app.gatewayConnection.client?.isConnected == true }

        // 1,000,000 is on the camera's clock, not on `now`.
        coordinator.camera.sitAndGetUp(1_000_000)
        until { gateway.spoken().any { it.startsWith("Gut geschafft?") } }
        // The stand-up is stamped with the coordinator clock, which has not moved since 18:00.
        assertEquals(now, coordinator.lastStandUpAt)
        assertTrue(gateway.spoken().toString(), gateway.spoken().any { it.startsWith("Gut geschafft?") })

        // The app comes back to the foreground later that evening; a second stand-up is not greeted again.
        coordinator.stop()
        // 19:00 the same Wednesday, so this is still the same day for the once-a-day rule.
        now += 3_600_000
        coordinator.start()
        // Camera times from 5,000,000 lie after all the earlier frames, so the camera's clock
        // never runs backwards.
        coordinator.camera.sitAndGetUp(5_000_000)
        idle(5_000)
        // The second stand-up is still recorded at 19:00, but no greeting is spoken for it.
        assertEquals(now, coordinator.lastStandUpAt)
        assertEquals(1, gateway.spoken().count { it.startsWith("Gut geschafft?") })
        coordinator.close()
    }

    @Test
    fun theEyesFollowAFaceInTheCameraFrame() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        // Set before `AppRobot.start`, so that the coordinator the app starts builds its camera
        // with `seen`.
        app.getCoordinator().cameraFactory = { CameraService(app, faceEngine = seen) }
        val robot = AppRobot.start(onboarded = true)
        val camera = app.getCoordinator().camera
        // The coordinator starts the camera for the app's lifetime; the host has no camera to open.
        assertEquals(CameraState.Starting, camera.state.value)
        // No face has been seen yet, so the face has no gaze target.
        assertNull(robot.face().gazeX)

        // Box centre x = 50 in a 320-wide frame, toward one edge.
        seen.at = Box(10f, 80f, 90f, 160f)
        camera.see(cameraFrame(1_000))
        robot.run(1_500)
        val towardOneSide = robot.face().gazeX!!
        // Box centre x = 270, toward the other edge. Four frames in a row are given for the move.
        seen.at = Box(230f, 80f, 310f, 160f)
        camera.see(cameraFrame(2_000), cameraFrame(2_100), cameraFrame(2_200), cameraFrame(2_300))
        robot.run(1_500)
        val towardTheOther = robot.face().gazeX!!
        // The gaze must change sign between the two faces, and both values must be more than 0.3
        // away from centre.
        assertTrue("$towardOneSide then $towardTheOther", towardOneSide * towardTheOther < 0 &&
            minOf(Math.abs(towardOneSide), Math.abs(towardTheOther)) > 0.3f)
    }

    @Test
    fun theLightSensorSetsTheFaceBrightness() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT).also { sensors.addSensor(it) }
        val robot = AppRobot.start(onboarded = true)
        // Sends the same lux reading twenty times to every registered light listener.
        fun light(lux: Float) = repeat(20) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(lux)).build())
        }
        light(0f)
        assertTrue(robot.face().ambientLight < 0.05f)
        light(5_000f)
        assertTrue(robot.face().ambientLight > 0.95f)
    }

    @Test
    fun aNoiseStartlesTheFaceAndAComplimentMakesItGlad() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        // Turns the wake word off before the app starts.
        runBlocking { app.gatewayConnection.companionSettings.setWakeWordEnabled(false) }
        val robot = AppRobot.start(onboarded = true)
        assertNull(robot.face().startleStartMs)
        // Limited to the app's package, which matches how the noise broadcast is addressed here.
        app.sendBroadcast(Intent(WakeWordService.BROADCAST_NOISE).setPackage(app.packageName))
        robot.run(300)
        assertNotNull(robot.face().startleStartMs)

        assertNull(robot.face().reactionStartMs)
        robot.touch("Tippen zum Sprechen")
        // Tapping creates a speech recognizer. Its results are then delivered by hand through the
        // shadow.
        robot.until("listened") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("danke, du bist toll")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        robot.until("reacted to the compliment") { face().reactionStartMs != null }
    }
}
