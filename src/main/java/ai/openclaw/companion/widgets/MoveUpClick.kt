/*
 * Click handler that starts moveUpLaunch as a new coroutine in scope and returns at once, so each
 * tap launches its own independent move.
 */
package ai.openclaw.companion.widgets

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MoveUpClick(val scope: CoroutineScope, val repository: QuickActionsRepository, val action: QuickAction, val actionsDelegate: MutableState<List<QuickAction>>) : () -> Unit {
    override fun invoke() {
        scope.launch { moveUpLaunch(repository, action, actionsDelegate) }
    }
}
