package ai.openclaw.companion.menu

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Vertical-swipe layer around [content].
 *
 * Vertical and horizontal drag distances are summed during a drag. When the drag
 * ends, [SwipeGestures.classify] decides whether it was a swipe up or down.
 */
@Composable
fun SwipeLayer(
    onSwipeUp: () -> Unit,
    onSwipeDown: () -> Unit,
    modifier: Modifier = Modifier,
    thresholdPx: Float = 140f,
    content: @Composable () -> Unit,
) {
    // Drag totals live outside the pointer coroutine so every callback updates the same sums. They
    // are zeroed on start, end and cancel, so each gesture is classified on its own movement.
    var dragY by remember { mutableFloatStateOf(0f) }
    var dragX by remember { mutableFloatStateOf(0f) }
    // The detector outlives recompositions, so it calls the latest callbacks through these.
    val swipeUp by rememberUpdatedState(onSwipeUp)
    val swipeDown by rememberUpdatedState(onSwipeDown)

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(thresholdPx) {
                // Keyed on thresholdPx, so the detector restarts and reads the new value when it
                // changes. The callback's amount is vertical only, which is why dragX is built
                // from pointer positions.
                detectVerticalDragGestures(
                    onDragStart = {
                        dragY = 0f
                        dragX = 0f
                    },
                    onDragEnd = {
                        when (SwipeGestures.classify(dragY, dragX, thresholdPx)) {
                            SwipeGestures.Direction.Up -> swipeUp()
                            SwipeGestures.Direction.Down -> swipeDown()
                            // Drags that classify below the threshold end without calling either
                            // callback.
                            SwipeGestures.Direction.None -> {}
                        }
                        dragY = 0f
                        dragX = 0f
                    },
                    onDragCancel = {
                        dragY = 0f
                        dragX = 0f
                    },
                    onVerticalDrag = { change, amount ->
                        dragY += amount
                        // Horizontal movement is tracked from the pointer positions.
                        dragX += change.position.x - change.previousPosition.x
                    },
                )
            },
    ) {
        content()
    }
}
