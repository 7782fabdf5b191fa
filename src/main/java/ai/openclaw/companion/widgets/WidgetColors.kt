package ai.openclaw.companion.widgets

import ai.openclaw.companion.menu.MenuColors
import androidx.compose.ui.graphics.Color

/** Widget palette, partly shared with [ai.openclaw.companion.menu.MenuColors]. */
internal object WidgetColors {
    val background = MenuColors.background
    /**
     * card, cardRaised, rain, standby and warn are widget-only; the other entries alias MenuColors, so
     * menu palette changes also recolor widgets.
     */
    val card = Color(0xFF080808)
    val cardRaised = Color(0xFF111111)
    val outline = MenuColors.outline
    val text = MenuColors.text
    val textDim = MenuColors.textDim
    val textMuted = MenuColors.textMuted
    val accent = MenuColors.accent
    val rain = Color(0xFF6FA8DC)
    val danger = MenuColors.danger
    val success = MenuColors.success
    val standby = Color(0xFF7A7566)
    val warn = Color(0xFFF0A050)
}
