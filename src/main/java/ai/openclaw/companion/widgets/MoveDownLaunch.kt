/*
 * Mirrors moveUpLaunch with offset 1: the list is read from actionsDelegate when this runs, then
 * passed to repository.move.
 */
package ai.openclaw.companion.widgets

import androidx.compose.runtime.MutableState

// Moves the action one slot down within the current list.
internal suspend fun moveDownLaunch(repository: QuickActionsRepository, action: QuickAction, actionsDelegate: MutableState<List<QuickAction>>) {
    val list = QuickActionsPanelKt.`QuickActionsPanel$lambda$4`(actionsDelegate)
    repository.move(action, 1, list)
}
