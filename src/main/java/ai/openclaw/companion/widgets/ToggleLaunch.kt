/*
 * Passes the action and the list read through actionsDelegate to repository.toggle; ActionClick
 * launches this while editing.
 */
package ai.openclaw.companion.widgets

import androidx.compose.runtime.MutableState

internal suspend fun toggleLaunch(repository: QuickActionsRepository, action: QuickAction, actionsDelegate: MutableState<List<QuickAction>>) {
    val list = QuickActionsPanelKt.`QuickActionsPanel$lambda$4`(actionsDelegate)
    repository.toggle(action, list)
}
