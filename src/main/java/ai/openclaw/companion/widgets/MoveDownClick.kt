/*
 * Click handler mirroring MoveUpClick: it launches moveDownLaunch in scope without waiting, so
 * invoke never suspends and the reorder completes asynchronously.
 */
package ai.openclaw.companion.widgets

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MoveDownClick(val scope: CoroutineScope, val repository: QuickActionsRepository, val action: QuickAction, val actionsDelegate: MutableState<List<QuickAction>>) : () -> Unit {
    override fun invoke() {
        scope.launch { moveDownLaunch(repository, action, actionsDelegate) }
    }
}
