package ai.openclaw.companion.widgets

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

@Composable
fun AnimatedVisibilityScope.TodoEntry(
    item: TodoItem,
    fly: Boolean,
    nowMs: () -> Long,
    scope: CoroutineScope,
    source: WidgetDataSource,
    flyingIn: SnapshotStateList<String>,
    items: MutableState<List<TodoItem>>,
    toast: MutableState<String?>,
) {
    val id = item.id
    // Keyed on id, so the removal runs once per item and restarts only when the id changes.
    LaunchedEffect(id) {
        if (fly) {
            // After 400 ms the id leaves flyingIn; leaving composition sooner cancels this.
            delay(400L)
            flyingIn.remove(item.id)
        }
    }
    // Sampled on each recomposition only.
    val longValue = nowMs()
    TodoRow(
        item,
        longValue,
        { todoWidgetToggle(scope, items, source, toast, item) },
    )
}
