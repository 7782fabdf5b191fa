/*
 * Tap handler for one quick action that picks its branch from the editing flag read through
 * editingDelegate. Outside editing, everything runs synchronously inside invoke: perform, then
 * storing the result via toastDelegate, then refresh.
 */
package ai.openclaw.companion.widgets

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActionClick(val scope: CoroutineScope, val platform: QuickActionPlatform, val action: QuickAction, val onScreenshot: () -> Unit, val nextAppointment: Appointment?, val editingDelegate: MutableState<Boolean>, val repository: QuickActionsRepository, val actionsDelegate: MutableState<List<QuickAction>>, val toastDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // While editing, a tap toggles the action instead of running it.
        if (QuickActionsPanelKt.`QuickActionsPanel$lambda$7`(editingDelegate)) {
            scope.launch { toggleLaunch(repository, action, actionsDelegate) }
        } else {
            // perform receives onScreenshot and nextAppointment, and nextAppointment may be null.
            val result = platform.perform(action, onScreenshot, nextAppointment)
            QuickActionsPanelKt.`QuickActionsPanel$lambda$11`(toastDelegate, result)
            // Refresh is called only after perform returns and its result is stored; taps made
            // while editing never reach it.
            platform.refresh(action)
        }
    }
}
