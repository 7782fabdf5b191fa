/*
 * Collector that passes each emitted action list, with actionsDelegate, to
 * QuickActionsPanel$lambda$5, keeping no state of its own.
 */
package ai.openclaw.companion.widgets

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ActionsCollector<T>(val actionsDelegate: MutableState<List<QuickAction>>) : FlowCollector<List<QuickAction>> {
    override suspend fun emit(value: List<QuickAction>) = QuickActionsPanelKt.`QuickActionsPanel$lambda$5`(actionsDelegate, value)
}
