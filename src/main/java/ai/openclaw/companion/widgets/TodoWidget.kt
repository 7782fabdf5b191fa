package ai.openclaw.companion.widgets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Abbreviated weekday plus 24-hour time, used by dueSuffix only for items due 12 hours or more
 * ahead.
 */
private val DAY_FORMAT: DateTimeFormatter =
  DateTimeFormatter.ofPattern("EEE HH:mm")

/**
 * To-dos widget: loads items through [source], shows them open-first with due labels, lets a
 * tap toggle done, adds or completes items by voice and announces due reminders.
 *
 *  - [nowMs] — clock used for due labels and reminder checks.
 *  - [zone] — time zone used when parsing spoken dates.
 *  - [listen] — returns a spoken utterance; without it the voice button is disabled.
 *  - [onReminder] — called for each item that [ReminderScheduler] reports as due.
 *  - [speak] — speaks reminder text; defaults to the data source.
 */
@Composable
fun TodoWidget(
  source: WidgetDataSource,
  modifier: Modifier = Modifier,
  nowMs: () -> Long = { System.currentTimeMillis() },
  zone: ZoneId = ZoneId.systemDefault(),
  listen: (suspend () -> String)? = null,
  onReminder: (TodoItem) -> Unit = {},
  speak: suspend (String) -> Unit = { source.speak(it) },
) {
  // Tied to the composition, so toggles, speech and voice jobs launched here are cancelled when
  // the widget leaves the screen.
  val scope = rememberCoroutineScope()
  // Always replaced with a new list rather than changed in place, which is what lets the keyed
  // LaunchedEffect below see each change.
  var items by remember { mutableStateOf<List<TodoItem>>(emptyList()) }
  var loading by remember { mutableStateOf(true) }
  var error by remember { mutableStateOf<String?>(null) }
  // Rows that should animate in (newly added), cleared after their entry animation.
  val justAdded = remember { mutableStateListOf<String>() }
  // Guards startListening against a second listen call while one is still in flight.
  var listening by remember { mutableStateOf(false) }
  var toast by remember { mutableStateOf<String?>(null) }
  // Remembered so the same scheduler instance serves every tick instead of a new one per
  // recomposition.
  val reminders = remember { ReminderScheduler() }
  // Read again each minute, so due labels and colours move on while nothing else changes.
  val clockMs by produceState(nowMs()) { while (true) { delay(60_000); value = nowMs() } }

  // A result with an error still replaces the list with its items, so a failed fetch can empty the
  // list and show the unavailable message. On the first load items is empty, so every fetched id
  // goes into justAdded and all rows fade in; with earlier ids {a, b} and fresh ids {a, b, c},
  // only c is added.
  suspend fun reload() {
    error = null
    val result = source.todos()
    result.error?.let { error = it }
    val fresh = TodoLogic.sortForDisplay(result.items)
    // Animate rows that are new since the last render.
    val beforeIds = items.map { it.id }.toSet()
    fresh.map { it.id }.filterNot { it in beforeIds }.forEach { justAdded.add(it) }
    items = fresh
    loading = false
  }

  // Keyed on source, so a new data source reloads, while items from the old source stay until the
  // fetch returns.
  LaunchedEffect(source) { reload() }

  // Reminder scheduler ticks while the widget is on screen.
  LaunchedEffect(source, items) {
    // Because the effect is keyed on items, it restarts after each reload or toggle and checks for
    // due reminders at once instead of waiting for the next tick.
    while (true) {
      for (item in reminders.due(items, nowMs())) {
        onReminder(item)
        val sentence = reminders.utterance(item)
        toast = sentence
        // Speech runs in the widget scope, so the loop doesn't wait for it, and a restart of this
        // effect doesn't cancel speech already started. If several items are due at once, the
        // toast keeps the last sentence. A failing speech is dropped.
        scope.launch { speakSentence(speak, sentence) }
      }
      delay(20_000)
    }
  }
  // Keyed on the toast text, so a different message restarts the 4-second timer, while setting the
  // same text again before it clears does not extend it.
  LaunchedEffect(toast) {
    if (toast != null) {
      delay(4_000)
      toast = null
    }
  }

  // Calls the gateway with the negation of the captured item's state, that is, the state the
  // optimistic flip just showed. On failure the same flip by id is applied again to undo it, and
  // the reason is shown as a toast.
  fun toggle(item: TodoItem) {
    // Optimistic flip, reconcile with the gateway result.
    items = TodoLogic.withToggled(items, item.id)
    scope.launch {
      val result = source.toggleTodo(item, !item.done)
      if (result is TodoWriteResult.Failed) {
        items = TodoLogic.withToggled(items, item.id)
        toast = "Fehler: ${result.reason}"
      }
    }
  }

  // When the parsed intent is a completion, it toggles the first open item in display order whose
  // title contains the spoken title, ignoring case; for example, "milch" matches "Milch kaufen".
  // Otherwise it adds the item and marks it for the fade-in before reloading, since reload only
  // marks ids missing from the list it replaces.
  suspend fun addFromUtterance(utterance: String) {
    val intent = TodoLogic.parseVoice(utterance, Instant.ofEpochMilli(nowMs()), zone)
    if (intent == null) {
      toast = "Nicht verstanden"
      return
    }
    if (intent.isComplete) {
      val hit = items.firstOrNull {
        !it.done && it.title.lowercase().contains(intent.title.lowercase())
      }
      if (hit != null) toggle(hit) else toast = "Nicht gefunden: ${intent.title}"
      return
    }
    when (val result = source.addTodo(intent)) {
      is TodoWriteResult.Ok -> {
        justAdded.add(result.item.id)
        toast = "Hinzugefügt: ${result.item.title}"
        reload()
      }
      is TodoWriteResult.Failed -> toast = "Fehler: ${result.reason}"
    }
  }

  // The finally block clears listening even when listen or the add throws or is cancelled, so the
  // button can't stay stuck on "Höre zu".
  fun startListening() {
    if (listen == null || listening) return
    listening = true
    scope.launch {
      try {
        val utterance = listen()
        if (utterance.isNotBlank()) addFromUtterance(utterance) else toast = "Nichts gehört"
      } finally {
        listening = false
      }
    }
  }

  // With three items of which one is done, the subtitle reads "2 offen · 3 gesamt"; with no items
  // it is left out.
  WidgetFrame(
    title = "Todos",
    modifier = modifier,
    subtitle =
      if (items.isEmpty()) null
      else "${items.count { !it.done }} offen · ${items.size} gesamt",
    trailing = {
      Row(verticalAlignment = Alignment.CenterVertically) {
        error?.let {
          Text(it, fontSize = 10.sp, color = WidgetColors.danger, maxLines = 1)
          Spacer(Modifier.width(8.dp))
        }
        WidgetButton(
          label = if (listening) "Höre zu …" else "Sprechen",
          onClick = { startListening() },
          enabled = listen != null && !listening,
          accent = listening,
          contentDescription = "Todo per Sprache hinzufügen",
        )
        Spacer(Modifier.width(8.dp))
        // Also disabled while the source reports no connection; isConnected is read only when this
        // recomposes.
        WidgetButton(
          label = "Neu laden",
          onClick = { scope.launch { reload() } },
          enabled = !loading && source.isConnected(),
          contentDescription = "Todos neu laden",
        )
      }
    },
  ) {
    Column(Modifier.fillMaxSize()) {
      // Confirmation / error toast strip, faded in and out.
      AnimatedVisibility(
        visible = toast != null,
        enter = fadeIn(animationSpec = tween(120)),
        exit = fadeOut(animationSpec = tween(300)),
      ) {
        toast?.let {
          Text(
            text = it,
            fontSize = 11.sp,
            color = WidgetColors.warn,
            modifier =
              Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(WidgetColors.cardRaised)
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .semantics { contentDescription = "Hinweis: $it" },
          )
        }
      }

      when {
        // Order matters: the loading placeholder wins over the empty state, and the empty state
        // shows the unavailable text only when the last reload set an error.
        loading ->
          Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Lade Todos …", fontSize = 12.sp, color = WidgetColors.textMuted)
          }
        items.isEmpty() -> EmptyTodos(unavailable = error != null)
        else ->
          LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(items, key = { it.id }) { item ->
              // New rows fade in once; rows already shown don't re-animate.
              val revealed = remember(item.id) { mutableStateOf(item.id !in justAdded) }
              LaunchedEffect(item.id) {
                revealed.value = true
                justAdded.remove(item.id)
              }
              AnimatedVisibility(
                visible = revealed.value,
                enter = fadeIn(animationSpec = tween(260)),
              ) {
                TodoRow(
                  item = item,
                  nowMs = clockMs,
                  onToggle = { toggle(item) },
                )
              }
            }
          }
      }
    }
  }
}

/**
 * A tap anywhere on the card calls onToggle; done rows use the plain card colour and a
 * struck-through, muted title.
 */
@Composable
fun TodoRow(item: TodoItem, nowMs: Long, onToggle: () -> Unit, modifier: Modifier = Modifier) {
  WidgetCard(
    modifier = modifier.fillMaxWidth().heightIn(min = 44.dp),
    onClick = onToggle,
    color = if (item.done) WidgetColors.card else WidgetColors.cardRaised,
  ) {
    Row(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 9.dp)
        .semantics {
          contentDescription =
            (if (item.done) "Erledigt: " else "Offen: ") + item.title + dueSuffix(item, nowMs)
        },
      verticalAlignment = Alignment.CenterVertically,
    ) {
      CheckBox(done = item.done)
      Spacer(Modifier.width(10.dp))
      Column(Modifier.weight(1f)) {
        // Falls back to the note when the title is blank.
        Text(
          text = item.title.ifBlank { item.note },
          fontSize = 13.sp,
          color = if (item.done) WidgetColors.textMuted else WidgetColors.text,
          textDecoration = if (item.done) TextDecoration.LineThrough else null,
          fontWeight = if (item.done) FontWeight.Normal else FontWeight.Medium,
          overflow = TextOverflow.Ellipsis,
          maxLines = 2,
        )
        // dueSuffix begins with " · " for the description, so the visible subtitle is trimmed to,
        // for example, "· in 5 min".
        val subtitle = dueSuffix(item, nowMs)
        if (subtitle.isNotBlank()) {
          Text(
            subtitle.trim(),
            fontSize = 10.sp,
            color = dueColor(item, nowMs),
          )
        }
      }
      // The bell shows only for open reminder items and takes the same colour as the due text.
      if (item.isReminder && !item.done) {
        BellGlyph(
          tint = dueColor(item, nowMs),
          modifier = Modifier.size(14.dp),
        )
      }
    }
  }
}

/**
 * Coordinates are fractions of the smaller side, so the tick scales with the size. The open
 * outline's radius is reduced by its 1.5-pixel stroke so the ring stays inside the canvas.
 */
@Composable
fun CheckBox(done: Boolean, modifier: Modifier = Modifier) {
  Canvas(
    modifier
      .size(18.dp)
      .semantics { contentDescription = if (done) "erledigt" else "offen" },
  ) {
    val s = size.minDimension
    if (done) {
      drawCircle(color = WidgetColors.success, radius = s / 2f)
      val stroke = Stroke(width = s * 0.12f, cap = StrokeCap.Round)
      val path =
        androidx.compose.ui.graphics.Path().apply {
          moveTo(s * 0.26f, s * 0.52f)
          lineTo(s * 0.44f, s * 0.70f)
          lineTo(s * 0.76f, s * 0.32f)
        }
      drawPath(path, color = Color(0xFF06120A), style = stroke)
    } else {
      drawCircle(
        color = WidgetColors.textDim,
        radius = s / 2f - 1.5f,
        style = Stroke(width = 1.5f),
      )
    }
  }
}

/**
 * In Compose, angles start at three o'clock and run clockwise, so 200° to 340° covers the top of
 * the oval as the bell dome. The base line sits at 78% of the height and the clapper dot at 90%.
 */
@Composable
private fun BellGlyph(tint: Color, modifier: Modifier = Modifier) {
  Canvas(modifier) {
    val w = size.width
    val h = size.height
    val stroke = Stroke(width = w * 0.14f, cap = StrokeCap.Round)
    // bell body arc + clapper
    drawArc(
      color = tint,
      startAngle = 200f,
      sweepAngle = 140f,
      useCenter = false,
      topLeft = Offset(w * 0.18f, h * 0.22f),
      size = Size(w * 0.64f, h * 0.60f),
      style = stroke,
    )
    drawLine(tint, Offset(w * 0.16f, h * 0.78f), Offset(w * 0.84f, h * 0.78f), strokeWidth = w * 0.14f)
    drawCircle(tint, radius = w * 0.09f, center = Offset(w * 0.5f, h * 0.90f))
  }
}

/**
 * unavailable selects the connection hint; otherwise a sample voice command is shown.
 */
@Composable
private fun EmptyTodos(unavailable: Boolean) {
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      if (unavailable) {
        Text("Todos gerade nicht verfügbar.", fontSize = 14.sp, color = WidgetColors.textMuted)
        Spacer(Modifier.height(4.dp))
        Text(
          "Der Agent antwortet nicht. Verbindung prüfen und neu laden.",
          fontSize = 11.sp,
          color = WidgetColors.textMuted,
        )
      } else {
        Text("Nichts zu tun.", fontSize = 14.sp, color = WidgetColors.textDim)
        Spacer(Modifier.height(4.dp))
        Text("„Erinnere mich morgen an …“", fontSize = 11.sp, color = WidgetColors.textMuted)
      }
    }
  }
}

/** Relative-due suffix for the row subtitle. */
fun dueSuffix(item: TodoItem, nowMs: Long): String {
  // Integer division truncates toward zero: a due time 30 seconds past gives 0 and reads "in 0
  // min", and "überfällig" starts a full minute late. Other examples: 90 minutes gives "in 1 h",
  // 719 gives "in 11 h", and 720 switches to weekday and time. The date uses the system default
  // zone, not the zone passed to the widget.
  val due = item.dueAtMs ?: return ""
  if (item.done) return ""
  val deltaMin = (due - nowMs) / 60_000
  return when {
    deltaMin < 0 -> " · überfällig"
    deltaMin < 60 -> " · in $deltaMin min"
    deltaMin < 12 * 60 -> " · in ${deltaMin / 60} h"
    else -> " · ${DAY_FORMAT.format(Instant.ofEpochMilli(due).atZone(ZoneId.systemDefault()))}"
  }
}

/** Colour turns to danger when an open dated item is due within an hour or overdue. */
fun dueColor(item: TodoItem, nowMs: Long): Color {
  // Compares milliseconds, not whole minutes, so an item 30 seconds overdue is already coloured
  // danger even while dueSuffix still reads "in 0 min".
  val due = item.dueAtMs ?: return WidgetColors.textMuted
  if (item.done) return WidgetColors.textMuted
  return when {
    due - nowMs < 60 * 60_000L -> WidgetColors.danger // due within an hour (or past)
    else -> WidgetColors.textMuted
  }
}
