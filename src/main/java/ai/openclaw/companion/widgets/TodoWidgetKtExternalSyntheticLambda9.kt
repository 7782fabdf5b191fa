package ai.openclaw.companion.widgets

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Re-runs a todo row composition with the arguments captured from its previous run.
class TodoWidgetKtExternalSyntheticLambda9(
    private val item: TodoItem,
    private val nowMs: Long,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changedDefault: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changedBits: Int) {
        todoWidgetRow(item, nowMs, onClick, modifier, changed, changedDefault, composer, changedBits)
    }
}
