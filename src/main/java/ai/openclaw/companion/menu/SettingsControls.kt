/*
 * Compose building blocks for a settings menu: a switch row, a dropdown, a text field, a
 * clock-time stepper, a number stepper, section headings, dividers and action rows, coloured from
 * MenuColors by default. The controls do not store the setting: each draws the value it is given
 * and reports edits through onChange, so the caller must store the result and recompose for the
 * change to show. Only the dropdown, the text field and the time field keep remembered local
 * state: an open flag or in-progress text. Both steppers share the private StepperButton. Where a
 * control takes enabled, disabling it mutes its colours and stops its clicks.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsValidation
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

/**
 * Einstellungs-Bausteine für das Menü, eingefärbt über [MenuColors].
 */

@Composable
fun SettingToggle(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The whole row is the click target and sends !checked; the switch only moves once the caller
    // passes the new value back in as checked. The label also becomes the row's
    // contentDescription.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(28.dp)
            .clickable(enabled = enabled, role = Role.Switch) { onChange(!checked) }
            .semantics { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (enabled) MenuColors.text else MenuColors.textMuted,
            fontSize = 13.sp
        )
        // The 34x18 track has 9dp corners, half its height, so its ends are fully round. Accent
        // colours need both checked and enabled, so a disabled checked switch keeps its knob at
        // the end side but is drawn grey.
        Box(
            modifier = Modifier
                .size(width = 34.dp, height = 18.dp)
                .background(
                    if (checked && enabled) MenuColors.accent.copy(alpha = 0.30f)
                    else MenuColors.surfacePressed,
                    RoundedCornerShape(9.dp)
                )
                .border(
                    1.dp,
                    if (checked && enabled) MenuColors.accent else MenuColors.outline,
                    RoundedCornerShape(9.dp)
                ),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
        ) {
            // The knob is 12dp with 2dp side padding, so it sits 2dp inside whichever end
            // contentAlignment picks.
            Box(
                modifier = Modifier
                    .padding(horizontal = 2.dp)
                    .size(12.dp)
                    .background(
                        if (checked && enabled) MenuColors.accent else MenuColors.textMuted,
                        CircleShape
                    )
            )
        }
    }
}

@Composable
fun <T> SettingDropdown(
    label: String,
    value: T,
    options: List<T>,
    optionLabel: (T) -> String,
    onChange: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The open flag is remembered without a key, so it survives changes to value. A row click
    // opens the menu, and a dismiss or any item click closes it.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .clickable(enabled = enabled, role = Role.DropdownList) { expanded = true }
                .semantics { contentDescription = label },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = if (enabled) MenuColors.text else MenuColors.textMuted,
                fontSize = 13.sp
            )
            // The current value is shown through optionLabel plus an arrow, so it is drawn even
            // when it is not one of options.
            Text(
                text = optionLabel(value) + " ▾",
                color = if (enabled) MenuColors.accent else MenuColors.textMuted,
                fontSize = 13.sp
            )
        }
        // The menu is anchored to the enclosing Box, so it opens at the row.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(MenuColors.surface)
        ) {
            // Picking the option equal to value (by !=, so equals) only closes the menu and does
            // not call onChange. Duplicate entries in options each get their own item.
            options.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            optionLabel(option),
                            color = MenuColors.text,
                            fontSize = 13.sp
                        )
                    },
                    onClick = {
                        expanded = false
                        if (option != value) onChange(option)
                    }
                )
            }
        }
    }
}

/**
 * A labelled text input, controlled by value and onChange. While it has focus it shows the text as
 * typed, since the stored value may come back normalised (trimmed, or a default for blank).
 */
@Composable
fun SettingTextField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    monospace: Boolean = false,
    hint: String = "",
    isError: Boolean = false,
    maxLines: Int = 1,
    enabled: Boolean = true
) {
    // typed holds the raw text while the user edits, and null means show value. For example, the
    // user types " ab ", the caller stores "ab", and the field keeps showing " ab " until focus
    // leaves. Then typed resets to null and "ab" appears. Because typed is not keyed to value, an
    // outside change to value while the field has focus stays hidden until blur.
    var typed by remember { mutableStateOf<String?>(null) }
    val shown = typed ?: value
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = if (enabled) MenuColors.text else MenuColors.textMuted,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(3.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MenuColors.surfacePressed, RoundedCornerShape(6.dp))
                .border(
                    1.dp,
                    if (isError) MenuColors.danger else MenuColors.outline,
                    RoundedCornerShape(6.dp)
                )
                .padding(horizontal = 8.dp, vertical = 5.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Every edit updates typed before onChange, so the cursor text never jumps to the
            // normalised value mid-typing. maxLines of 1 makes the field single-line, and any
            // other value allows wrapping up to that limit.
            BasicTextField(
                value = shown,
                onValueChange = { typed = it; onChange(it) },
                enabled = enabled,
                singleLine = maxLines == 1,
                maxLines = maxLines,
                textStyle = TextStyle(
                    color = if (enabled) MenuColors.text else MenuColors.textMuted,
                    fontSize = 13.sp,
                    fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default
                ),
                modifier = Modifier.fillMaxWidth().onFocusChanged { if (!it.isFocused) typed = null },
                decorationBox = { inner ->
                    if (shown.isEmpty() && hint.isNotEmpty()) {
                        // The hint is drawn before inner(), so it sits underneath the field. It
                        // shows only while the field is empty and the hint is non-empty.
                        Text(hint, color = MenuColors.textMuted, fontSize = 12.sp)
                    }
                    inner()
                }
            )
        }
        // When isError is set, the fixed word "ungültig" appears below the field, in addition to
        // the danger-coloured border.
        if (isError) {
            Text(
                text = "ungültig",
                color = MenuColors.danger,
                fontSize = 11.sp
            )
        }
    }
}

@Composable
fun SettingTimeField(
    label: String,
    minuteOfDay: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The text is remembered with minuteOfDay as its key, so whenever the stored minute changes it
    // is reset to formatClock of the new value. If an edit parses to the minute already stored,
    // the key is unchanged and the typed text stays as entered.
    var text by remember(minuteOfDay) { mutableStateOf(SettingsValidation.formatClock(minuteOfDay)) }

    Row(
        modifier = modifier.fillMaxWidth().height(28.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (enabled) MenuColors.text else MenuColors.textMuted,
            fontSize = 13.sp
        )
        // Stepper in 15-Minuten-Schritten: [−] [HH:MM] [+]
        StepperButton("−", enabled) { onChange(SettingsValidation.minuteOfDay(minuteOfDay - 15)) }
        // The text box between the steppers is a fixed 52dp, wide enough for an HH:MM string in
        // monospace.
        Box(
            modifier = Modifier
                .width(52.dp)
                .height(22.dp)
                .background(MenuColors.surfacePressed, RoundedCornerShape(5.dp))
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // Every keystroke updates the shown text, but onChange fires only when parseClock
            // returns non-null. Partial or invalid input is kept on screen without being reported.
            BasicTextField(
                value = text,
                onValueChange = {
                    text = it
                    SettingsValidation.parseClock(it)?.let(onChange)
                },
                enabled = enabled,
                singleLine = true,
                textStyle = TextStyle(
                    color = if (enabled) MenuColors.accent else MenuColors.textMuted,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace
                ),
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Both buttons step by 15 minutes and pass the sum through SettingsValidation.minuteOfDay
        // before onChange. Unlike the number stepper, neither button is disabled at any bound.
        StepperButton("+", enabled) { onChange(SettingsValidation.minuteOfDay(minuteOfDay + 15)) }
    }
}

@Composable
fun SettingNumberStepper(
    label: String,
    value: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    step: Int = 15,
    min: Int = 5,
    max: Int = 600,
    suffix: String = "",
    enabled: Boolean = true
) {
    // The number stepper keeps no local state. The displayed number is exactly value, followed by
    // suffix.
    Row(
        modifier = modifier.fillMaxWidth().height(28.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (enabled) MenuColors.text else MenuColors.textMuted,
            fontSize = 13.sp
        )
        // Minus is disabled once value is at or below min, and its result is clamped. For example,
        // with step 15 and min 5, value 10 gives 10 - 15 = -5, which is raised to 5.
        StepperButton("−", enabled && value > min) {
            onChange((value - step).coerceAtLeast(min))
        }
        // A fixed 52dp width keeps the buttons from shifting as the digit count changes, for
        // example from 5 to 600.
        Text(
            text = "$value$suffix",
            modifier = Modifier.width(52.dp),
            color = if (enabled) MenuColors.accent else MenuColors.textMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        // Plus is disabled at or above max, and the sum is clamped. For example, 595 + 15 = 610 is
        // lowered to the default max of 600. A value passed in above max disables plus but still
        // lets minus step down from it.
        StepperButton("+", enabled && value < max) {
            onChange((value + step).coerceAtMost(max))
        }
    }
}

@Composable
private fun StepperButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // The stepper button is a 20dp circle. A disabled button is drawn on the plain surface colour
    // and ignores clicks through clickable(enabled).
    Box(
        modifier = Modifier
            .size(20.dp)
            .background(
                if (enabled) MenuColors.surfacePressed else MenuColors.surface,
                CircleShape
            )
            .border(1.dp, MenuColors.outline, CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                // The spoken description depends on the glyph: only the exact text "+" yields
                // "erhöhen", and any other text, including "−", yields "verringern".
                contentDescription = if (text == "+") "erhöhen" else "verringern"
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (enabled) MenuColors.text else MenuColors.textMuted,
            fontSize = 13.sp
        )
    }
}

/** Abschnitts-Überschrift in Großbuchstaben, optional mit vorangestelltem Element. */
@Composable
fun SettingSection(title: String, modifier: Modifier = Modifier, leading: (@Composable () -> Unit)? = null) {
    // The optional leading element comes first, and the 6dp gap is added only when it is present,
    // so a heading without it starts flush left.
    Row(
        modifier = modifier.fillMaxWidth().height(22.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        leading?.invoke()
        if (leading != null) Spacer(Modifier.width(6.dp))
        // Kotlin's uppercase() uses the invariant root locale, so the heading casing does not
        // depend on the device language.
        Text(
            text = title.uppercase(),
            color = MenuColors.textDim,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.2.sp
        )
    }
}

@Composable
fun SettingDivider(modifier: Modifier = Modifier) {
    // The divider is a 1dp full-width line in the outline colour at 55% alpha.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(MenuColors.outline.copy(alpha = 0.55f))
    )
}

/**
 * Klickbare Zeile mit Beschriftung links und optionalem Zusatztext rechts.
 */
@Composable
fun SettingActionRow(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = MenuColors.text,
    trailing: String? = null
) {
    // The action row takes no enabled flag, so it is always clickable. SpaceBetween pushes the
    // trailing text to the right edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(26.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = tint,
            fontSize = 13.sp
        )
        // Only a null trailing is left out. An empty string still adds an empty Text.
        if (trailing != null) {
            Text(
                text = trailing,
                color = MenuColors.textMuted,
                fontSize = 11.sp
            )
        }
    }
}
