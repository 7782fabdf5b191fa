/*
 * Function object that stores a chip's action, state, callbacks, modifier, flags and two Int
 * values, and when invoked with a composer and flags passes all of them unchanged to
 * QuickActionChip$lambda$9.
 */
package ai.openclaw.companion.widgets

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class QuickActionsPanelKtExternalSyntheticLambda1(val action: QuickAction, val state0: QuickActionState, val onMoveUp: () -> Unit, val modifier: Modifier, val editing: Boolean, val enabled: Boolean, val onToggle: () -> Unit, val onClick: () -> Unit, val changed: Int, val defaults: Int) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, flags: Int): Any? = QuickActionsPanelKt.`QuickActionChip$lambda$9`(action, state0, onMoveUp, modifier, editing, enabled, onToggle, onClick, changed, defaults, composer, flags)
}
