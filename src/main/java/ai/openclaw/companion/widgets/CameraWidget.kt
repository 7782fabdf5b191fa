/*
 * Renders a camera card with a host-supplied live preview and two actions: a single snapshot or a
 * short clip of repeated frames, each sent through the given WidgetDataSource. Both actions launch
 * coroutines from one composition-scoped scope and report progress through a single
 * CameraWidgetState. That state drives the button labels, the enabled flags, the status text
 * colour and the recording badge. The preview box stacks the injected preview, a dark veil, a
 * label and, while recording, a progress ring.
 */
package ai.openclaw.companion.widgets

import ai.openclaw.companion.camera.Snapshot
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Camera widget — live preview, snapshot capture, a 5 s video clip, all
 * explicit-action-only. The preview composable is injected by the host so the
 * widget owns no camera lifecycle/binding itself; the host passes the real
 * preview or leaves the placeholder in place when no source is active.
 *
 * Security: the preview stays dimmed, and only an explicit Snapshot / Clip
 * tap triggers any upload.
 *
 * [capture] is supplied by the host; when null the control buttons are
 * disabled and a hint is shown.
 */
@Composable
fun CameraWidget(
  source: WidgetDataSource,
  modifier: Modifier = Modifier,
  /** Renders the live preview into the [Modifier]; defaults to a placeholder. */
  preview: @Composable (Modifier) -> Unit = { PreviewPlaceholder(it) },
  capture: CameraCapture? = null,
  prompt: String = CameraWidgetLogic.PROMPT_SNAPSHOT,
) {
  // The scope belongs to this composition, so a capture or send still running is cancelled when
  // the widget leaves the screen.
  val scope = rememberCoroutineScope()
  // The single source of truth for the UI. Each action moves it through Sending or Recording and
  // ends in Sent or Error.
  var state by remember { mutableStateOf<CameraWidgetState>(CameraWidgetState.Idle) }
  // Set only after a capture succeeds, so a failed send still leaves the captured frame's size
  // visible in the header.
  var lastSnapshot by remember { mutableStateOf<Snapshot?>(null) }
  // Snapshot-state list, so adding frames triggers recomposition. It is cleared at the start of
  // every clip, so frames never carry over between clips.
  val clipFrames = remember { mutableStateListOf<Snapshot>() }

  // Capture runs first and sending second. A capture failure returns before the request is built,
  // so nothing is sent and lastSnapshot keeps its previous value.
  fun snapshot() {
    val cap = capture
    if (cap == null) {
      state = CameraWidgetState.Error("Kamera nicht verfügbar")
      return
    }
    scope.launch {
      state = CameraWidgetState.Sending
      val snap = runCatching { cap.snapshot("Kamera-Widget") }.getOrElse {
        state = CameraWidgetState.Error("Aufnahme fehlgeschlagen")
        return@launch
      }
      lastSnapshot = snap
      // The try is an expression, so state is assigned once, to either Sent or Error, after
      // sendSnapshot returns or throws.
      state = try {
        val reply = source.sendSnapshot(CameraWidgetLogic.snapshotRequest(null, snap, prompt))
        CameraWidgetState.Sent(reply)
      } catch (e: Exception) {
        CameraWidgetState.Error(e.widgetMessage())
      }
    }
  }

  // Frames are grabbed about every 500 ms until CameraWidgetLogic reports the clip finished or a
  // capture fails. Whatever frames were collected are then sent together as one clip.
  fun recordClip() {
    val cap = capture
    if (cap == null) {
      state = CameraWidgetState.Error("Kamera nicht verfügbar")
      return
    }
    scope.launch {
      clipFrames.clear()
      state = CameraWidgetState.Recording(0f)
      try {
        val start = System.currentTimeMillis()
        // Grab frames until the clip is long enough or a capture fails.
        while (true) {
          // Elapsed is measured before each capture. The frame taken on the tick where
          // isClipFinished becomes true is therefore still added before the loop stops.
          val elapsed = System.currentTimeMillis() - start
          state = CameraWidgetState.Recording(CameraWidgetLogic.progress(elapsed))
          // A failed capture ends the loop instead of throwing. Frames captured before it are kept
          // and still sent.
          val frame = runCatching { cap.snapshot("Clip") }.getOrNull() ?: break
          clipFrames.add(frame)
          if (CameraWidgetLogic.isClipFinished(elapsed)) break
          // Sets the spacing between frames. The actual interval is longer by however long each
          // snapshot call takes.
          delay(500L)
        }
        // Covers the case where the very first capture failed, so an empty clip is never sent.
        if (clipFrames.isEmpty()) {
          state = CameraWidgetState.Error("Aufnahme fehlgeschlagen")
          return@launch
        }
        // Sending stays visible while sendClip suspends, because the Sent assignment happens only
        // after the call returns.
        state = CameraWidgetState.Sending
        // toList hands sendClip a separate copy, so a later clear of clipFrames by a new recording
        // cannot change the list being sent.
        state = CameraWidgetState.Sent(source.sendClip(clipFrames.toList()))
      } catch (e: Exception) {
        state = CameraWidgetState.Error(e.widgetMessage())
      }
    }
  }

  // snapshot and recordClip have no guard of their own. Overlapping runs are prevented only by
  // this flag disabling both buttons.
  val busy = state is CameraWidgetState.Sending || state is CameraWidgetState.Recording

  WidgetFrame(
    title = "Kamera",
    modifier = modifier,
    subtitle = "Vorschau bleibt gedimmt · nichts wird ohne dein Tippen gesendet",
    trailing = {
      lastSnapshot?.let {
        // Appears only once a capture has succeeded, showing the pixel size of the most recent
        // snapshot.
        Text(
          "Letztes Bild ${it.width}×${it.height}",
          color = WidgetColors.textMuted,
          fontSize = 10.sp,
        )
      }
    },
  ) {
    Row(
      modifier = Modifier.fillMaxSize(),
      horizontalArrangement = Arrangement.spacedBy(16.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Live preview surface, clipped + bezeled, dimmed.
      Box(
        modifier = Modifier
          .fillMaxHeight()
          .widthIn(max = 320.dp)
          .aspectRatio(4f / 3f)
          .clip(RoundedCornerShape(10.dp))
          .background(Color.Black)
          .border(1.dp, WidgetColors.outline, RoundedCornerShape(10.dp))
          .semantics { contentDescription = "Kamera-Vorschau" },
      ) {
        // Drawn first so the veil, label and badge declared after it paint on top.
        preview(Modifier.fillMaxSize())
        // Veil — keeps the live feed dimmed.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = CameraWidgetStyle.DIMMED_ALPHA)))
        Text(
          "VORSCHAU",
          modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
          color = WidgetColors.textMuted.copy(alpha = 0.7f),
          fontSize = 9.sp,
          letterSpacing = 1.4.sp,
        )
        // Recording indicator + progress ring.
        (state as? CameraWidgetState.Recording)?.let {
          // Shown only in the Recording state. Its progress value comes from the latest loop tick
          // in recordClip.
          RecordingBadge(progress = it.progress, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp))
        }
      }

      // Control column.
      Column(
        modifier = Modifier.fillMaxHeight().weight(1f),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        Text(
          "AN OPENCLAW SENDEN",
          color = WidgetColors.textMuted,
          fontSize = 9.sp,
          letterSpacing = 1.2.sp,
        )
        // Turns into "Sende …" for either action's send phase, because both set the shared Sending
        // state.
        WidgetButton(
          label = if (state is CameraWidgetState.Sending) "Sende …" else "Snapshot",
          onClick = { snapshot() },
          modifier = Modifier.fillMaxWidth(),
          enabled = !busy && capture != null,
          accent = true,
          contentDescription = "Snapshot aufnehmen",
        )
        WidgetButton(
          label = if (state is CameraWidgetState.Recording) "Aufnahme …" else "5 s Video",
          onClick = { recordClip() },
          modifier = Modifier.fillMaxWidth(),
          enabled = !busy && capture != null,
          contentDescription = "5 Sekunden Video aufnehmen",
        )
        Spacer(Modifier.height(2.dp))
        // Up to three lines, so longer error messages are cut with an ellipsis rather than pushing
        // the layout.
        Text(
          CameraWidgetLogic.statusText(state),
          color = when (state) {
            is CameraWidgetState.Error -> WidgetColors.danger
            is CameraWidgetState.Sent -> WidgetColors.success
            else -> WidgetColors.textDim
          },
          fontSize = 11.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 3,
        )
        // Shown in addition to the disabled buttons, so the user can see why the actions do
        // nothing.
        if (capture == null) {
          Text(
            "Kamera nicht verfügbar oder Berechtigung fehlt.",
            color = WidgetColors.textMuted,
            fontSize = 10.sp,
          )
        }
      }
    }
  }
}

@Composable
private fun PreviewPlaceholder(modifier: Modifier) {
  // Shown when the host passes no preview. It fills whatever modifier the preview slot is given.
  Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
    Text("Kamera aus", color = WidgetColors.textMuted, fontSize = 11.sp)
  }
}

@Composable
private fun RecordingBadge(progress: Float, modifier: Modifier = Modifier) {
  // Smooths the ring between the jumps in progress that arrive at each roughly 500 ms loop tick.
  val animated by animateFloatAsState(progress, tween(120), label = "clip")
  Row(
    modifier = modifier.semantics { contentDescription = "Aufnahme läuft" },
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Canvas(Modifier.size(18.dp)) {
      // A faint full circle acts as the track beneath the progress arc.
      drawCircle(WidgetColors.danger.copy(alpha = 0.25f), style = Stroke(width = 2f))
      // Starts at -90°, the top, and sweeps clockwise. For example, progress 0.5 gives a 180°
      // sweep, reaching the bottom of the circle.
      drawArc(
        color = WidgetColors.danger,
        startAngle = -90f,
        sweepAngle = animated * 360f,
        useCenter = false,
        style = Stroke(width = 2f, cap = StrokeCap.Round),
      )
    }
    Spacer(Modifier.width(6.dp))
    Text("REC", color = WidgetColors.danger, fontSize = 9.sp, fontWeight = FontWeight.Medium)
  }
}
