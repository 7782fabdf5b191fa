/*
 * Reads the panel's list through actionsDelegate when it runs, then has the repository shift the
 * action by -1 against that list.
 */
package ai.openclaw.companion.widgets

import androidx.compose.runtime.MutableState

// Moves the action one slot up within the current list.
internal suspend fun moveUpLaunch(repository: QuickActionsRepository, action: QuickAction, actionsDelegate: MutableState<List<QuickAction>>) {
    val list = QuickActionsPanelKt.`QuickActionsPanel$lambda$4`(actionsDelegate)
    repository.move(action, -1, list)
}
