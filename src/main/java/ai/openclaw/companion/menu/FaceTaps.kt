package ai.openclaw.companion.menu

import android.os.SystemClock
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

// Single tap wakes the companion; double tap opens the widget shown last
// (or the main menu if there is none); long-press opens the main menu.
internal suspend fun PointerInputScope.detectFaceTaps(
    haptics: HapticFeedback,
    lastTapAt: MutableState<Long>,
    nav: MutableState<NavState>,
    onWake: () -> Unit,
    lastWidget: MutableState<Screen?>
) {
    // A long press clears the pending tap, so the next tap cannot complete a double tap.
    detectTapGestures(
        onLongPress = {
            lastTapAt.value = 0L
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            nav.value = nav.value.navigate(Screen.MainMenu)
        },
        onTap = {
            val now = SystemClock.uptimeMillis()
            if (FaceGestures.isDoubleTap(lastTapAt.value, now)) {
                // Zeroing the timestamp makes a third quick tap start fresh, not another double
                // tap.
                lastTapAt.value = 0L
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                // Falls back to the main menu when no widget was shown yet.
                nav.value = nav.value.navigate(lastWidget.value ?: Screen.MainMenu)
            } else {
                // The first tap of a double tap has already woken the companion.
                lastTapAt.value = now
                onWake()
            }
        }
    )
}
