package ai.openclaw.companion.widgets

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun reloadTodos(
    source: WidgetDataSource,
    error: MutableState<String?>,
    items: MutableState<List<TodoItem>>,
    flyingIn: SnapshotStateList<String>,
    loading: MutableState<Boolean>,
) {
    // Every state holder goes through unchanged; this function updates none itself.
    todoWidgetReload(source, error, items, flyingIn, loading)
}
