package ai.openclaw.companion.widgets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal fun LazyListScope.todoListItems(
    items: List<TodoItem>,
    flyingIn: SnapshotStateList<String>,
    column: ColumnScope,
    nowMs: () -> Long,
    coroutineScope: CoroutineScope,
    source: WidgetDataSource,
    itemsDelegate: MutableState<List<TodoItem>>,
    toastDelegate: MutableState<String?>,
) {
    items(items) { item ->
        val fly = flyingIn.contains(item.id)
        // Newly added items slide in horizontally; all others only fade in.
        val enter = if (fly) {
            // The offset lambda returns fullWidth, so the item starts one full width to the right
            // and slides left into place; remember keeps one lambda instance across
            // recompositions.
            slideInHorizontally(tween(durationMillis = 320), remember { { fullWidth: Int -> fullWidth } }) +
                fadeIn(tween(durationMillis = 220))
        } else {
            fadeIn(tween(durationMillis = 120))
        }
        // visible is always true, so only the enter transition ever plays, once, when the item is
        // first composed.
        column.AnimatedVisibility(
            visible = true,
            enter = enter,
        ) {
            TodoItemContent(item, fly, nowMs, coroutineScope, source, flyingIn, itemsDelegate, toastDelegate)
        }
    }
}
