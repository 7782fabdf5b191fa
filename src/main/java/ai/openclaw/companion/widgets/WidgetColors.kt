package ai.openclaw.companion.widgets

import ai.openclaw.companion.menu.MenuColors
import androidx.compose.ui.graphics.Color

/** Widget palette, partly shared with [ai.openclaw.companion.menu.MenuColors]. */
internal object WidgetColors {
    val Background = MenuColors.Background
    /**
     * Card, CardRaised, Rain and Standby are widget-only; the other entries alias MenuColors, so
     * menu palette changes also recolor widgets.
     */
    val Card = Color(0xFF080808)
    val CardRaised = Color(0xFF111111)
    val Outline = MenuColors.Outline
    val Text = MenuColors.Text
    val TextDim = MenuColors.TextDim
    val TextMuted = MenuColors.TextMuted
    val Accent = MenuColors.Accent
    val Rain = Color(0xFF6FA8DC)
    val Danger = MenuColors.Danger
    val Success = MenuColors.Success
    val Standby = Color(0xFF7A7566)
}
