/*
 * Holds an action, modifier, tint, state and two Int values, and on each invocation passes them
 * with the composer and flags to TorchPowerChips$lambda$14.
 */
package ai.openclaw.companion.widgets

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class QuickActionsPanelKtExternalSyntheticLambda9(val action: QuickAction, val modifier: Modifier, val tint: Long, val state0: QuickActionState, val changed: Int, val defaults: Int) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, flags: Int): Any? = QuickActionsPanelKt.`TorchPowerChips$lambda$14`(action, modifier, tint, state0, changed, defaults, composer, flags)
}
