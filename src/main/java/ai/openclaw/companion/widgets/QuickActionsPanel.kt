/*
 * Shows a row of quick-action tiles and lets the user run them or, in edit mode, toggle, reorder
 * and add them. The panel takes the ordered action list from the repository's flow, draws one
 * QuickActionTile per entry and sends each tap to one of two places: to the platform, which runs
 * the action and returns a toast text, or to the repository, whose next emission replaces the
 * list. The platform's QuickActionState for each action decides how its tile looks, and
 * QuickActionGlyph draws the icon as fractions of the canvas size. The platform object is created
 * once per context and platform pair and released when it is replaced or the panel leaves
 * composition.
 */
package ai.openclaw.companion.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 24-hour clock, so 14:30 stays "14:30", used by formatAppointmentShort.
 */
private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")

/**
 * The weekday abbreviation follows the default locale, e.g. "Mon 14:30" in an English locale.
 */
private val APPOINTMENT_FORMAT = DateTimeFormatter.ofPattern("EEE HH:mm")

/**
 * Customizable quick-actions panel: flashlight, volume, screenshot, next
 * appointment. The user decides which actions show and in which order,
 * with brief feedback toasts.
 */
@Composable
fun QuickActionsPanel(
    repository: QuickActionsRepository,
    modifier: Modifier = Modifier,
    onScreenshot: () -> Unit = {},
    nextAppointment: Appointment? = null,
    platform: QuickActionPlatform? = null,
) {
    val context = LocalContext.current
    // The repository writes below run in this scope, so they are cancelled once the panel leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Android impl unless a platform is passed in
    val impl = remember(context, platform) { platform ?: AndroidQuickActionPlatform(context) }

    // The default order shows until the repository's first emission arrives.
    var actions by remember { mutableStateOf(QuickAction.DEFAULT_ORDER) }
    var editing by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    // Counts the actions run; the tiles read it, so each action makes them read their state again.
    var performed by remember { mutableIntStateOf(0) }

    // Keyed on the repository, so passing a different instance cancels the old collector and
    // starts a new one.
    LaunchedEffect(repository) { repository.actions.collect { actions = it } }

    // Release the platform when the panel leaves composition.
    DisposableEffect(impl) { onDispose { impl.release() } }

    // Keyed on the text, so each new message restarts the 2500 ms timer. Setting the same string
    // again leaves the key unchanged and does not extend it.
    LaunchedEffect(toast) { if (toast != null) { delay(2500); toast = null } }

    WidgetFrame(
        title = "Schnellzugriff",
        modifier = modifier,
        subtitle = toast,
        trailing = {
            WidgetButton(
                label = if (editing) "Fertig" else "Anpassen",
                onClick = { editing = !editing },
                accent = editing,
                contentDescription = "Schnellzugriff anpassen",
            )
        },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys are action ids, so the list must not contain an action twice. Adding only
                // actions that are missing from the list keeps the ids unique.
                items(actions, key = { it.id }) { a ->
                    QuickActionTile(
                        action = a,
                        state = performed.let { impl.state(a, nextAppointment) },
                        onClick = {
                            if (editing) {
                                // Toggling passes the list as it stands at tap time. The change
                                // shows up only when the repository emits again.
                                scope.launch {
                                    repository.toggle(a, actions)
                                }
                            } else {
                                // The platform runs the action and names the result; the tile
                                // then re-reads its state.
                                toast = impl.perform(a, onScreenshot, nextAppointment)
                                // Order matters: perform first, then let the platform update what
                                // it knows about this action, then bump the counter so that every
                                // tile's state is read again.
                                impl.refresh(a)
                                performed++
                            }
                        },
                        editing = editing,
                        onMoveLeft = {
                            scope.launch { repository.set(QuickActionsLogic.move(actions, a, -1)) }
                        },
                        onMoveRight = {
                            scope.launch { repository.set(QuickActionsLogic.move(actions, a, 1)) }
                        },
                    )
                }
            }
            // The help text, add buttons and reset button replace the appointment line only while
            // editing.
            if (editing) {
                Spacer(Modifier.height(10.dp))
                Text(
                    "Tippe eine Kachel: an/aus · Pfeile: verschieben",
                    color = WidgetColors.textMuted,
                    fontSize = 10.sp,
                )
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each action missing from the list gets an add button that appends it at the
                    // end. When every action is already shown, this row adds nothing.
                    QuickAction.entries.filterNot { actions.contains(it) }.forEach { missing ->
                        WidgetButton(
                            label = "+ ${missing.label}",
                            onClick = {
                                scope.launch { repository.set(actions + missing) }
                            },
                            contentDescription = "${missing.label} hinzufügen",
                        )
                    }
                    // Reset appears only when QuickActionsLogic reports that the current list is
                    // not the default one.
                    if (!QuickActionsLogic.isDefault(actions)) {
                        WidgetButton(
                            label = "Zurücksetzen",
                            onClick = { scope.launch { repository.reset() } },
                        )
                    }
                }
            } else {
                Spacer(Modifier.height(10.dp))
                // The start time is converted in the device's time zone, giving e.g. "Nächster
                // Termin: Standup · Mon 09:00".
                Text(
                    if (nextAppointment != null) {
                        "Nächster Termin: " + nextAppointment.title + " · " +
                            APPOINTMENT_FORMAT.format(
                                LocalDateTime.ofInstant(
                                    Instant.ofEpochMilli(nextAppointment.startMs), ZoneId.systemDefault()
                                )
                            )
                    } else "Kein Termin bekannt",
                    color = WidgetColors.textDim,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * Draws one square tile: the glyph and a one-line label, centred, plus reorder arrows at the
 * bottom while editing. Edit mode always shows the tile in its inactive style, so its highlight
 * does not hide that the tap now toggles instead of running the action.
 */
@Composable
fun QuickActionTile(
    action: QuickAction,
    state: QuickActionState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    editing: Boolean = false,
    enabled: Boolean = true,
    onMoveLeft: (() -> Unit)? = null,
    onMoveRight: (() -> Unit)? = null,
) {

    val tileShape = RoundedCornerShape(12.dp)
    // Highlight needs both the platform's active flag and run mode, e.g. an active flashlight
    // shows plain while editing.
    val active = state.active && !editing

    // Clip comes before background, border and clickable so that fill, outline and touch ripple
    // all follow the rounded shape. The spoken description uses the raw state.active, so it still
    // reports "an" or "aus" while editing.
    Box(
        modifier = modifier
            .clip(tileShape)
            .background(if (active) WidgetColors.cardRaised else WidgetColors.card)
            .border(1.dp, if (active) WidgetColors.accent else WidgetColors.outline, tileShape)
            .clickable(onClick = onClick)
            .padding(8.dp)
            .semantics { contentDescription =
                "${action.label} ${if (state.active) "an" else "aus"}"
            },
    ) {
        // Glyph block stays centered; the editing-mode handles overlay
        // the bottom of the tile so the label keeps its spot.
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            QuickActionGlyph(
                action = action,
                modifier = Modifier.size(30.dp),
                tint = if (editing && !enabled) {
                    // The muted tint applies only when editing a tile whose enabled flag is false.
                    // Otherwise the tint is accent for an active tile and normal text colour for
                    // the rest.
                    WidgetColors.textMuted
                } else if (active) WidgetColors.accent else WidgetColors.text,
                state = state,
            )
            Spacer(Modifier.height(6.dp))
            // A label from the platform, such as a current value, wins over the action's fixed
            // name. Long text is cut to one line with an ellipsis.
            val label = state.label ?: action.label
            Text(
                text = label,
                color = if (active) WidgetColors.text else WidgetColors.textDim,
                fontSize = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        if (editing) {
            // Bottom-aligned so the tile's center label stays put.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A null callback still draws the arrow, but it ignores taps.
                MiniArrow("<", onMoveLeft)
                MiniArrow(">", onMoveRight)
            }
        }
    }
}

@Composable
private fun MiniArrow(symbol: String, onClick: (() -> Unit)?, modifier: Modifier = Modifier) {
    // Clickable comes before padding, so the touch area includes the 4 dp on each side of the
    // symbol.
    Text(symbol, modifier = modifier
        .clickable(enabled = onClick != null) { onClick?.invoke() }
        .padding(horizontal = 4.dp)
        .semantics { contentDescription = "verschieben" },
        color = WidgetColors.accent, fontSize = 12.sp)
}

/**
 * Quick-action glyph, drawn on a canvas in the given tint.
 *
 * Volume draws a speaker with a sound arc, or a cross when
 * [QuickActionState.muted] is set.
 */
@Composable
fun QuickActionGlyph(
    action: QuickAction,
    modifier: Modifier = Modifier,
    tint: Color = WidgetColors.text,
    state: QuickActionState = QuickActionState(),
) {
    // All coordinates are fractions of the canvas, so the icon scales with its size. On a 100 px
    // canvas the stroke is 9 px wide.
    Canvas(modifier = modifier) {
        val w = size.width; val h = size.height
        val stroke = Stroke(width = w * 0.09f, cap = StrokeCap.Round)
        when (action) {
            QuickAction.FLASHLIGHT -> {
                // On a 100 px canvas the torch body spans x 34–66, y 30–82, and the head rectangle
                // spans x 30–70, y 16–28.
                drawRoundRect(tint, topLeft = Offset(w * 0.34f, h * 0.3f),
                    size = Size(w * 0.32f, h * 0.52f), cornerRadius = CornerRadius(w * 0.08f))
                drawRect(tint, topLeft = Offset(w * 0.3f, h * 0.16f),
                    size = Size(w * 0.4f, h * 0.12f))
                if (state.active) {
                    // Active adds three rays to the right, at y 30, 44 and 58 on a 100 px canvas.
                    repeat(3) { i ->
                        val yy = h * (0.3f + i * 0.14f)
                        drawLine(tint, Offset(w * 0.72f, yy), Offset(w * 0.88f, yy),
                            strokeWidth = w * 0.06f)
                    }
                }
            }
            QuickAction.VOLUME -> {
                // A closed six-point outline: a rectangle from x 0.18 to 0.32 joined to a cone
                // widening to x 0.46.
                val body = Path().apply {
                    moveTo(w * 0.18f, h * 0.4f)
                    lineTo(w * 0.32f, h * 0.4f)
                    lineTo(w * 0.46f, h * 0.26f)
                    lineTo(w * 0.46f, h * 0.74f)
                    lineTo(w * 0.32f, h * 0.6f)
                    lineTo(w * 0.18f, h * 0.6f)
                    close()
                }
                drawPath(body, tint)
                if (!state.muted) {
                    // Sweeps from -50° to +50° around the 3 o'clock direction, so the sound arc
                    // opens to the right of the cone.
                    drawArc(
                        color = tint,
                        startAngle = -50f, sweepAngle = 100f,
                        useCenter = false,
                        topLeft = Offset(w * 0.44f, h * 0.30f),
                        size = Size(w * 0.36f, h * 0.40f),
                        style = stroke,
                    )
                } else {
                    // Two crossing strokes between x 0.60–0.80 and y 0.38–0.62 replace the arc
                    // when muted.
                    drawLine(tint, Offset(w * 0.60f, h * 0.38f), Offset(w * 0.80f, h * 0.62f),
                        strokeWidth = w * 0.08f)
                    drawLine(tint, Offset(w * 0.80f, h * 0.38f), Offset(w * 0.60f, h * 0.62f),
                        strokeWidth = w * 0.08f)
                }
            }
            QuickAction.SCREENSHOT -> {
                // Outlined frame with a short tab on its upper-left edge and a filled dot near the
                // centre.
                drawRect(tint, topLeft = Offset(w * 0.18f, h * 0.24f),
                    size = Size(w * 0.64f, h * 0.52f), style = stroke)
                drawLine(tint, Offset(w * 0.18f, h * 0.40f), Offset(w * 0.30f, h * 0.40f),
                    strokeWidth = w * 0.09f)
                drawCircle(tint, radius = w * 0.07f, center = Offset(w * 0.5f, h * 0.52f))
            }
            QuickAction.NEXT_APPOINTMENT -> {
                // Calendar outline with a header bar at 0.38 of the height.
                drawRoundRect(tint, topLeft = Offset(w * 0.16f, h * 0.24f),
                    size = Size(w * 0.68f, h * 0.56f),
                    cornerRadius = CornerRadius(w * 0.06f), style = stroke)
                drawLine(tint, Offset(w * 0.16f, h * 0.38f), Offset(w * 0.84f, h * 0.38f),
                    strokeWidth = w * 0.09f)
                // dot row
                drawCircle(tint, radius = w * 0.05f, center = Offset(w * 0.34f, h * 0.56f))
                // The second dot always uses the accent colour, whatever the tint, so it stays
                // marked even on a dimmed glyph.
                drawCircle(WidgetColors.accent, radius = w * 0.05f, center = Offset(w * 0.58f, h * 0.56f))
            }
        }
    }
}

/** Compact "HH:mm title" summary of an appointment. */
fun formatAppointmentShort(appointment: Appointment): String {
    // Uses the device's time zone, so a start at local 09:05 titled "Standup" gives "09:05
    // Standup".
    val time = LocalDateTime.ofInstant(
        Instant.ofEpochMilli(appointment.startMs), ZoneId.systemDefault())
    return TIME_FORMAT.format(time) + " " + appointment.title
}
