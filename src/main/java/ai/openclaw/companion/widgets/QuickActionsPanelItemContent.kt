package ai.openclaw.companion.widgets

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one quick-action tile per index of items for a lazy list.
 */
private class QuickActionsPanelItemContent(
    val items: List<QuickAction>,
    val platform: QuickActionPlatform,
    val nextAppointment: Appointment?,
    val scope: CoroutineScope,
    val repository: QuickActionsRepository,
    val onScreenshot: () -> Unit,
    val editing: MutableState<Boolean>,
    val actions: MutableState<List<QuickAction>>,
    val toast: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must be within items; an out-of-range index throws.
        val action = items[index]
        // Each tile is 96dp tall and square, so 96 by 96 dp.
        QuickActionTile(
            action = action,
            state = platform.state(action, nextAppointment),
            onTap = remember(action, this@QuickActionsPanelItemContent.scope, repository, platform, nextAppointment, onScreenshot) {
                {
                    // onTap is rebuilt only when a listed key changes; editing, actions and toast
                    // are passed as state holders, so they are not keys.
                    activateAction(
                        quickActionsScope = this@QuickActionsPanelItemContent.scope,
                        platform = platform,
                        action = action,
                        onScreenshot = onScreenshot,
                        nextAppointment = nextAppointment,
                        editing = editing,
                        repository = repository,
                        actions = actions,
                        toast = toast,
                    )
                }
            },
            modifier = Modifier
                .height(96.dp)
                .aspectRatio(1f),
            editMode = editing.value,
            selected = action in actions.value,
            // Edit callbacks are only offered while the panel is in edit mode.
            onDelete = if (editing.value) {
                // Only built in edit mode, and rebuilt when the action, scope or repository
                // changes.
                remember(action, this@QuickActionsPanelItemContent.scope, repository) {
                    { removeAction(this@QuickActionsPanelItemContent.scope, repository, action, actions) }
                }
            } else {
                null
            },
            onMove = if (editing.value) {
                remember(action, this@QuickActionsPanelItemContent.scope, repository) {
                    { moveAction(this@QuickActionsPanelItemContent.scope, repository, action, actions) }
                }
            } else {
                null
            },
        )
    }
}
