/*
 * Same path as toggleLaunch but for the missing action: the list read through actionsDelegate goes
 * to repository.toggle with it.
 */
package ai.openclaw.companion.widgets

import androidx.compose.runtime.MutableState

internal suspend fun missingToggleLaunch(repository: QuickActionsRepository, missing: QuickAction, actionsDelegate: MutableState<List<QuickAction>>) {
    val list = QuickActionsPanelKt.`QuickActionsPanel$lambda$4`(actionsDelegate)
    repository.toggle(missing, list)
}
