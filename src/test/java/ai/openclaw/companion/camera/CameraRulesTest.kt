/*
 * Pins the camera pipeline's rules with synthetic input: MotionDetector, SittingDetector,
 * WakeArbiter, GazeMapper, FaceRanking and FaceDetector over a scripted FaceEngine. Frames are
 * 320×240 luma buffers in which byte i lies in row i / 320, and only the first rows carry the grey
 * value. With rows = 24, for example, 7 680 bytes change, one tenth of the frame. Each detector
 * keeps state between calls, so the call order and the 100 ms timestamp steps form the scenario.
 */
package ai.openclaw.companion.camera

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CameraRulesTest {
    /** A 320x240 frame whose first [rows] rows have the grey level [grey], the rest black. */
    private fun frame(atMs: Long, grey: Int = 0, rows: Int = 240) =
        LumaFrame.of(320, 240, atMs, ByteArray(320 * 240) { if (it / 320 < rows) grey.toByte() else 0 })

    /**
     * Every face shares id 1 and a 10×10 box; only the count matters to SittingDetector.
     */
    private fun faces(atMs: Long, count: Int) =
        FaceDetectionResult(List(count) { DetectedFace(1, Box(0f, 0f, 10f, 10f), 0f, 0f, 1f, 1f, 0f) }, 320, 240, atMs)

    /**
     * Sets trackingId to the same id, unlike the faces built without one in the detector test.
     */
    private fun face(id: Int, box: Box) = DetectedFace(id, box, 0f, 0f, 1f, 1f, 0f, trackingId = id)

    @Test
    fun motionWakesOnceOnASustainedChangeAndRearmsAfterStillness() {
        val motion = MotionDetector()
        assertEquals(MotionState.STILL, motion.update(frame(0)).state)
        assertEquals(MotionState.STILL, motion.update(frame(100)).state)
        // A change from black to 200 in a tenth of the frame gives MOTION with triggeredMotion
        // already on this first changed frame.
        val small = motion.update(frame(200, 200, rows = 24))
        assertEquals(MotionState.MOTION to true, small.state to small.triggeredMotion)

        // From 300 to 600 ms the frames alternate between full grey 200 on odd steps and black on
        // even ones, so every frame differs from the one before across the whole picture.
        val big = (3..6).map { motion.update(frame(it * 100L, if (it % 2 == 1) 200 else 0)) }
        assertEquals(listOf(MotionState.MOTION, MotionState.MOTION, MotionState.WAKE, MotionState.WAKE), big.map { it.state })
        // The wake is reported only on the first WAKE frame at 500 ms; the WAKE frame at 600 ms
        // carries no new trigger.
        assertEquals(listOf(false, false, true, false), big.map { it.triggeredWake })
        assertFalse("a motion trigger waits out its debounce", big[0].triggeredMotion)

        val still = (7..16).map { motion.update(frame(it * 100L)) }
        // Still frames start at 700 ms; at 1 500 ms (still[8]) the state is still WAKE, and at 1
        // 600 ms (still[9]) it has settled to STILL.
        assertEquals(MotionState.WAKE, still[8].state)
        assertEquals(MotionState.STILL, still[9].state)
        val again = (17..19).map { motion.update(frame(it * 100L, if (it % 2 == 1) 200 else 0)) }
        // Once still again, three alternating frames from 1 700 to 1 900 ms are enough to wake a
        // second time.
        assertTrue(again.last().triggeredWake)
    }

    @Test
    fun standingUpNeedsALongSitAndRecentMotion() {
        fun getsUp(sitMs: Long, moves: Boolean): List<Boolean> {
            val sitting = SittingDetector()
            // A face is seen at 0 and again at sitMs, then is gone 100 ms later, and none of these
            // three calls reports standing up.
            val seen = listOf(sitting.onFaces(faces(0, 1)), sitting.onFaces(faces(sitMs, 1)), sitting.onFaces(faces(sitMs + 100, 0)))
            if (moves) sitting.onMotion(MotionResult(MotionState.MOTION, 0.5f, 50f, false, true, sitMs + 500))
            // Checks come 2.0, 2.6 and 3.0 s after sitMs, all without a face, and the motion is
            // stamped at sitMs + 500.
            return seen + listOf(2_000L, 2_600L, 3_000L).map { sitting.onFaces(faces(sitMs + it, 0)) }
        }
        // Only the 2.6 s check fires, and only after 600 000 ms of sitting with motion; without
        // motion, or after just 300 000 ms, nothing fires.
        assertEquals(listOf(false, false, false, false, true, false), getsUp(600_000, moves = true))
        assertEquals(List(6) { false }, getsUp(600_000, moves = false))
        assertEquals(List(6) { false }, getsUp(300_000, moves = true))
    }

    @Test
    fun aFaceWakesOncePerAppearanceAndMotionWithinItsWindow() {
        val arbiter = WakeArbiter()
        val quiet = MotionResult.idle()
        // A face first seen at 1 000 ms wakes, and the same face 100 ms later does not.
        assertTrue(arbiter.evaluate(quiet, 1, 1_000))
        assertFalse(arbiter.evaluate(quiet, 1, 1_100))
        assertFalse(arbiter.evaluate(quiet, 0, 2_600))
        assertFalse("a short absence is the same visit", arbiter.evaluate(quiet, 1, 2_700))
        assertFalse(arbiter.evaluate(quiet, 0, 4_300))
        // Seen at 2 700 ms, gone at 4 300 ms and back at 4 400 ms counts as a new appearance,
        // unlike the short gap from 2 600 to 2 700 ms.
        assertTrue("back after the hold", arbiter.evaluate(quiet, 1, 4_400))

        // A motion wake stamped at 10 000 ms still wakes at 13 000 ms with no face present, but
        // only once: at 13 001 ms the result is false.
        val wake = MotionResult(MotionState.WAKE, 0.5f, 50f, true, false, 10_000)
        assertTrue(arbiter.evaluate(wake, 0, 13_000))
        assertFalse(arbiter.evaluate(wake, 0, 13_001))
    }

    @Test
    fun gazeFollowsTheFaceWithADeadZoneAndClampedEdges() {
        assertEquals(GazeTarget.CENTER, GazeMapper.gazeFor(null, 320f, 240f))
        // A null box or a frame width of 0 falls back to CENTER.
        assertEquals(GazeTarget.CENTER, GazeMapper.gazeFor(Box(0f, 0f, 10f, 10f), 0f, 240f))
        // The box centre (175, 115) is 15 px right of and 5 px above the frame centre (160, 120),
        // which is inside the dead zone, so both look values are 0.
        val nearCentre = GazeMapper.gazeFor(Box(155f, 95f, 195f, 135f), 320f, 240f)
        assertEquals(0f to 0f, nearCentre.lookX to nearCentre.lookY)
        // The box centre (360, 20) lies beyond the right edge, so lookX is clamped to 1, and near
        // the top lookY is -1.
        val corner = GazeMapper.gazeFor(Box(300f, 0f, 420f, 40f), 320f, 240f)
        assertEquals(1f to -1f, corner.lookX to corner.lookY)
        assertEquals(0.5f, GazeMapper.applyDeadZone(-0.275f).let { -it }, 1e-4f)
        // A centred 120×120 box in the 320×240 frame gives a proximity of 0.5.
        assertEquals(0.5f, GazeMapper.gazeFor(Box(100f, 60f, 220f, 180f), 320f, 240f).proximity, 1e-4f)
    }

    @Test
    fun rankingPrefersBigCentralFacesAndKeepsTheOneItFollows() {
        val offToTheSide = face(1, Box(0f, 0f, 80f, 100f))
        val central = face(2, Box(140f, 100f, 180f, 140f))
        // The 40×40 central box ranks above the 80×100 box in the corner, even though the corner
        // box covers five times the area.
        assertEquals(listOf(2, 1), FaceRanking.rank(listOf(offToTheSide, central), 320f, 240f).map { it.id })
        // The followed id 1 is kept even though it ranks second.
        assertEquals(1, FaceRanking.chooseTarget(listOf(offToTheSide, central), 1, 320f, 240f)?.id)
        val small = face(3, Box(0f, 0f, 30f, 30f))
        // The followed face with id 3, a 30×30 box in the corner, is dropped in favour of the
        // central face.
        assertEquals(2, FaceRanking.chooseTarget(listOf(small, central), 3, 320f, 240f)?.id)
        assertEquals(null, FaceRanking.chooseTarget(emptyList(), 3, 320f, 240f))
    }

    @Test
    fun theDetectorLeadsWithTheFaceItFollowsAndSmoothsThatOneAlone() {
        var engineSees = listOf<DetectedFace>()
        val engine = object : FaceEngine {
            override fun detect(luma: LumaFrame, rotationDegrees: Int) = engineSees
            override fun close() {}
        }
        // mirror = false, so boxes keep their orientation and the later lookX sign follows the box
        // position directly.
        val detector = FaceDetector(engine, mirror = false)
        // Faces without tracking ids: only the primary is smoothed, the other keeps its own box.
        val other = Box(250f, 150f, 290f, 190f)
        engineSees = listOf(DetectedFace(1, Box(100f, 60f, 200f, 160f), 0f, 0f, 1f, 1f, 0f), DetectedFace(2, other, 0f, 0f, 1f, 1f, 0f))
        detector.detect(frame(0), 0, 320, 240)
        engineSees = listOf(DetectedFace(1, Box(120f, 60f, 220f, 160f), 0f, 0f, 1f, 1f, 0f), DetectedFace(2, other, 0f, 0f, 1f, 1f, 0f))
        val untracked = detector.detect(frame(100), 0, 320, 240)
        // Both faces keep their ids and order, and the second box is returned exactly as the
        // engine gave it.
        assertEquals(listOf(1, 2), untracked.faces.map { it.id })
        assertEquals(other, untracked.faces[1].bounds)

        // A bigger, more central face ranks first, but the gaze stays with the face it follows.
        detector.reset()
        val followed = face(1, Box(0f, 0f, 80f, 100f))
        engineSees = listOf(followed)
        detector.detect(frame(200), 0, 320, 240)
        engineSees = listOf(followed, face(2, Box(110f, 70f, 210f, 170f)))
        // Face 2 is larger and more central, yet face 1 in the left part of the frame stays
        // primary and pulls the gaze left.
        val locked = detector.detect(frame(300), 0, 320, 240)
        assertEquals(1, locked.primary?.id)
        assertTrue(locked.gaze.lookX < 0f)
    }
}
