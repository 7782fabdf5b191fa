package ai.openclaw.companion.face

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Test tag on the face surface's semantics node. The face surface hosts
 * FaceCanvasView in an AndroidView interop.
 */
const val FACE_TAG = "companion-face"

/** The face's own dark backdrop. */
val FaceBackground = Color.Black

@Composable
fun FaceView(
    controller: FaceController,
    modifier: Modifier = Modifier,
    renderer: FaceRenderer = remember { FaceRenderer() },
) {
    // The factory runs once per view, so the renderer and controller it captures stay fixed for
    // that view's life. onRelease stops the view when Compose releases it.
    AndroidView(
        factory = { context -> FaceCanvasView(context, renderer, controller) },
        modifier = modifier
            .fillMaxSize()
            .testTag(FACE_TAG),
        onRelease = { view -> view.stop() },
    )
    // One-shot idle mannerisms must not survive the surface that arms them:
    // leaving the composition clears any in-flight one-shot in the driver.
    DisposableEffect(controller) {
        onDispose { controller.driver.clearMicroExpressions() }
    }
}

/**
 * Sample the face view's actual frame rate over a fixed window. Blocks the
 * calling thread for [windowMs].
 */
@Throws(InterruptedException::class)
fun faceFpsWindow(view: FaceCanvasView, windowMs: Long = 3000L): Float {
    val startFrames = view.frameCount
    val start = SystemClock.uptimeMillis()
    // Poll at roughly frame cadence until the window has elapsed.
    while (SystemClock.uptimeMillis() - start < windowMs) {
        // Thread.sleep is why this function declares InterruptedException.
        Thread.sleep(16)
    }
    // Elapsed time is measured after the loop instead of using windowMs, because sleeps overshoot.
    // For example, 182 frames over 3032 ms gives about 60.0 fps.
    val frames = view.frameCount - startFrames
    val elapsed = SystemClock.uptimeMillis() - start
    // coerceAtLeast(1) avoids dividing by zero when windowMs is zero or negative and the loop
    // never runs.
    return frames * 1000f / elapsed.coerceAtLeast(1)
}

@Preview
@Composable
private fun FaceViewPreview() {
    Box(modifier = Modifier.fillMaxSize().background(FaceBackground)) {
        val controller = remember { FaceController() }
        FaceView(controller, Modifier.fillMaxSize())
    }
}
