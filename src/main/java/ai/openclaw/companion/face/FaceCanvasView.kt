package ai.openclaw.companion.face

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View

/**
 * The Android view behind [FaceView]. Every frame it advances [controller] to
 * [SystemClock.uptimeMillis] (the clock of all driver events), draws the resulting camera with
 * [renderer], and asks for the next frame until [stop].
 */
class FaceCanvasView(
    context: Context,
    private val renderer: FaceRenderer,
    private val controller: FaceController,
) : View(context) {

    /** Frames drawn so far; [faceFpsWindow] samples it. */
    @Volatile var frameCount = 0L
        private set

    private var stopped = false

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The renderer's layout clamps need a laid-out view; an empty one waits for its size.
        if (width == 0 || height == 0) return
        renderer.drawFace(controller.advance(SystemClock.uptimeMillis()), canvas, width.toFloat(), height.toFloat())
        frameCount++
        if (!stopped) postInvalidateOnAnimation()
    }

    /** Ends the frame loop; the view is not drawn again by itself. */
    fun stop() {
        stopped = true
    }
}
