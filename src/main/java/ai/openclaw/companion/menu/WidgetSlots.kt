package ai.openclaw.companion.menu

import androidx.compose.runtime.Composable

/** A widget view that MenuHost shows for its screen. */
typealias WidgetSlot = @Composable () -> Unit

/**
 * Composable slot registry for widget views. [slotFor] returns the slot for a
 * given [Screen], or null if that screen has none.
 */
class WidgetSlots(
    val weather: (@Composable () -> Unit)? = null,
    val clock: (@Composable () -> Unit)? = null,
    val todos: (@Composable () -> Unit)? = null,
    val camera: (@Composable () -> Unit)? = null,
    val quickActions: (@Composable () -> Unit)? = null,
) {
    /**
     * Any screen not listed, and any listed slot left unset, yields null, so callers must handle a
     * missing slot.
     */
    fun slotFor(screen: Screen): (@Composable () -> Unit)? = when (screen) {
        Screen.Weather -> weather
        Screen.Clock -> clock
        Screen.Todos -> todos
        Screen.Camera -> camera
        Screen.QuickActions -> quickActions
        else -> null
    }

    companion object {
        /**
         * Shared instance with every slot null, so slotFor always returns null.
         */
        val none = WidgetSlots()
    }
}
