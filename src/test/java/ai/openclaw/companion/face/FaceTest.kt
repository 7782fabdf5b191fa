/*
 * Checks the face output two ways. FaceCanvasView is drawn into a 480×320 bitmap under native
 * graphics, and each change of emotion or mood must change the pixels. FaceAnimations timing
 * helpers and FaceFrameDriver / FaceController are then driven with fixed seeds and explicit
 * millisecond clocks. Each draw advances the controller once, which frameCount confirms, and
 * driver events are fed in time order before camera() or advance() reads the state at a given
 * time.
 */
package ai.openclaw.companion.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceTest {

    /**
     * Draws the view once and returns its pixels row by row, with a stride of 480.
     */
    private fun frame(view: FaceCanvasView): IntArray {
        val bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return IntArray(480 * 320).also { bitmap.getPixels(it, 0, 480, 0, 0, 480, 320) }
    }

    @Test
    fun canvasViewAdvancesTheControllerAndDrawsItsEmotionAndMood() {
        val controller = FaceController(FaceFrameDriver(seed = 1))
        val view = FaceCanvasView(ApplicationProvider.getApplicationContext(), FaceRenderer(), controller)
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, 320)

        val neutral = frame(view)
        assertEquals(1L, view.frameCount)
        // Opaque black 0xFF000000 is the background, so any other pixel means something was drawn.
        assertTrue("the eyes glow on black", neutral.any { it != 0xFF000000.toInt() })

        controller.emotion = EmotionState.HAPPY
        val happy = frame(view)
        assertFalse(neutral.contentEquals(happy))
        controller.mood = Mood.TIRED
        assertFalse(happy.contentEquals(frame(view)))
        // Three draws give a frameCount of 3.
        assertEquals(3L, view.frameCount)
        view.stop()
    }

    @Test
    fun plansRunTheirStepsThenLetGo() {
        val plan = FaceAnimations.doubleReactionPlan()
        // A plan gives null before its start (-1) and at its total duration, so the end is
        // exclusive.
        assertNull(FaceAnimations.planEmotionAt(plan, -1))
        assertEquals(EmotionState.HAPPY, FaceAnimations.planEmotionAt(plan, 0))
        assertEquals(EmotionState.SURPRISED, FaceAnimations.planEmotionAt(plan, 600))
        assertNull(FaceAnimations.planEmotionAt(plan, plan.sumOf { it.durationMs }))
        // The hesitation plan alternates between the target and the base emotion, starting with
        // the target, for the 3 steps asked.
        assertEquals(listOf(EmotionState.THINKING, EmotionState.NEUTRAL, EmotionState.THINKING),
            FaceAnimations.hesitationPlan(EmotionState.NEUTRAL, EmotionState.THINKING, 3).map { it.emotion })
    }

    @Test
    fun blinkShutsAndReopensWithinItsWindow() {
        // A blink starting at 1 000 ms: open (1) at 1 000 ms, shut (0) at 1 070 ms, open again at
        // 1 141 ms, and open at 999 ms before it starts.
        assertEquals(1f, FaceAnimations.blinkLid(1_000, 1_000), 0f)
        assertEquals(0f, FaceAnimations.blinkLid(1_070, 1_000), 0f)
        assertEquals(1f, FaceAnimations.blinkLid(1_141, 1_000), 0f)
        assertEquals(1f, FaceAnimations.blinkLid(999, 1_000), 0f)

        val driver = FaceFrameDriver(seed = 7)
        // A blink due at 5 000 ms returns its start time, and 141 ms later no blink starts.
        assertEquals(5_000L, driver.tickBlink(5_000, Mood.CONTENT))
        assertNull(driver.tickBlink(5_141, Mood.CONTENT))
        val due = driver.nextBlinkDueMs
        // The next blink is scheduled between the CONTENT mood's durations for 2 600 and 6 000 ms
        // after the last one.
        assertTrue(due - 5_000 in Mood.CONTENT.duration(2_600)..Mood.CONTENT.duration(6_000))
        assertEquals(due, driver.tickBlink(due, Mood.CONTENT))
    }

    @Test
    fun speechOpensTheSpeakingFaceAndAnInterruptDropsTheAfterglow() {
        val driver = FaceFrameDriver(seed = 3)
        driver.onSpeakRequested(1_000)
        assertEquals(EmotionState.SPEAKING, driver.camera(EmotionState.NEUTRAL, Mood.CONTENT, 1_000).emotion)
        driver.onSpeakEnded(2_000)
        // After speech ends, the face stays SPEAKING during the afterglow and is NEUTRAL once
        // AFTERGLOW_MS has passed.
        assertEquals(EmotionState.SPEAKING, driver.camera(EmotionState.NEUTRAL, Mood.CONTENT, 2_100).emotion)
        assertEquals(EmotionState.NEUTRAL,
            driver.camera(EmotionState.NEUTRAL, Mood.CONTENT, 2_000 + FaceAnimations.AFTERGLOW_MS).emotion)

        driver.onSpeakStarted(3_000)
        driver.onInterrupt(3_500)
        driver.onSpeakEnded(3_600)
        // An interrupt before speech ends drops the afterglow: 100 ms after the end, the face is
        // already NEUTRAL.
        assertEquals(EmotionState.NEUTRAL, driver.camera(EmotionState.NEUTRAL, Mood.CONTENT, 3_700).emotion)
    }

    @Test
    fun anticipationBrightensOnlyBeforeSpeech() {
        assertEquals(1f, FaceAnimations.anticipationGain(700, 1_000), 0f)
        // For a due time of 1 000 ms the gain is 1 at 300 ms before it, above 1.2 at 10 ms before
        // it and 1 again at the due time; a null due time gives 1.
        assertTrue(FaceAnimations.anticipationGain(990, 1_000) > 1.2f)
        assertEquals(1f, FaceAnimations.anticipationGain(1_000, 1_000), 0f)
        assertEquals(1f, FaceAnimations.anticipationGain(950, null), 0f)
    }

    @Test
    fun tapWinksTheLeftEyeAndLooksAside() {
        val controller = FaceController(FaceFrameDriver(seed = 5))
        // blind is set on the controller and read back from the camera state.
        controller.blind = true
        controller.reactToTap(10_000)
        val camera = controller.advance(10_100)
        assertEquals(0, camera.winkEye)
        assertTrue(camera.blind)
        // 100 ms after the tap, eye 0 winks and the gaze is at 0.65; by 800 ms both are cleared.
        assertEquals(0.65f, camera.gazeX!!, 0f)
        val later = controller.advance(10_800)
        assertNull(later.winkEye)
        assertNull(later.gazeX)
        assertNotEquals(camera.timeMs, later.timeMs)
    }
}
