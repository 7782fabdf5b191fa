package ai.openclaw.companion.menu

import androidx.compose.ui.graphics.Color

/**
 * Central colour tokens for the companion menu. The menu is rendered on a
 * pure-black canvas; the tokens cover surfaces, outlines, primary and dimmer
 * text, an accent, and danger/success states.
 */
object MenuColors {
    /**
     * Settings knobs are filled with Background to mask slider lines, so icons assume they are
     * drawn on this colour.
     */
    val background: Color = Color(0xFF000000)

    val surface: Color = Color(0xFF0A0A0A)
    val surfacePressed: Color = Color(0xFF161616)
    val outline: Color = Color(0xFF2A2A2A)
    val outlineFocused: Color = Color(0xFF6E675A)

    val text: Color = Color(0xFFF6F1E4)
    val textDim: Color = Color(0xFF8A8A8A)
    val textMuted: Color = Color(0xFF5A5A5A)

    val accent: Color = Color(0xFFF2C46D)
    val danger: Color = Color(0xFFE07A6A)
    val success: Color = Color(0xFF8FD3A0)
}
