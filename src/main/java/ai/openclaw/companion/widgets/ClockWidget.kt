/*
 * Composables that draw a clock dashboard with large hour and minute digits on the left and a
 * column on the right holding a seconds dot, the date, and an optional alarm, appointment and
 * standby tag. ClockWidget keeps the current epoch milliseconds in a state value, refreshed near
 * every whole second. From that value it builds a ClockDisplay through ClockModel.at and passes it
 * with the sub-second offset to ClockFace. ClockFace and SecondsDot only render what they are
 * given, and StandbyClock reuses ClockFace with standby forced on.
 */
package ai.openclaw.companion.widgets

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * Uhr-Dashboard: große Uhrzeit links, rechts daneben die Sekunde
 * (Punkt + Zahl), darunter Datum, nächster Wecker und nächster Termin.
 * Aktualisiert sich jeweils zur vollen Sekunde; Standby kommt entweder
 * direkt über [standby] oder über die [standbyPolicy].
 */
@Composable
fun ClockWidget(
  modifier: Modifier = Modifier,
  nowMs: () -> Long = remember { { System.currentTimeMillis() } },
  zone: ZoneId = ZoneId.systemDefault(),
  nextAlarm: LocalTime? = null,
  nextAppointment: LocalDateTime? = null,
  standby: Boolean = false,
  standbyPolicy: StandbyPolicy? = null,
) {
  // Inside remember, nowMs is read once on first composition; after that, only the loop below
  // changes tick, and each change recomposes everything that reads it.
  var tick by remember { mutableLongStateOf(nowMs()) }
  // Keyed on Unit, the effect starts once per entry into composition and is not restarted when
  // nowMs or zone change, so the loop keeps the nowMs it captured at launch.
  LaunchedEffect(Unit) {
    while (true) {
      // The delay below aims at the next whole second; at 12_345_678_400 ms the remainder is 400,
      // so it waits 600 ms, and on an exact second it waits the full 1000 ms.
      val current = nowMs()
      if (current != tick) tick = current
      // bis zur nächsten vollen Sekunde warten
      delay(1000L - current % 1000L)
    }
  }
  val instant = Instant.ofEpochMilli(tick)
  // An explicit standby flag wins; the policy is asked only when that flag is false and a policy
  // was given.
  val effectiveStandby = standby || (standbyPolicy != null && standbyPolicy.isStandby(instant, zone))
  val display = ClockModel.at(instant, zone, nextAlarm, nextAppointment, effectiveStandby)
  // tick % 1000 is the millisecond within the second, scaled to nanoseconds; 400 ms gives
  // 400_000_000, and the largest value of 999_000_000 still fits in an Int.
  ClockFace(display, modifier, (tick % 1000L * 1_000_000L).toInt())
}

/**
 * Standby switches to the standby colors and shrinks the digits from 132 sp to 96 sp, but keeps
 * the same layout.
 */
@Composable
fun ClockFace(display: ClockDisplay, modifier: Modifier = Modifier, nanoOfSecond: Int = 0) {
  val digitColor = if (display.standby) WidgetColors.standby else WidgetColors.text
  val subColor = if (display.standby) WidgetColors.standby.copy(alpha = 0.6f) else WidgetColors.textDim
  // SpaceBetween pushes the time to the left edge and the info column to the right edge; the whole
  // row is announced as one description built from timeLabel.
  Row(
    modifier
      .fillMaxSize()
      .background(WidgetColors.background)
      .padding(horizontal = 28.dp, vertical = 10.dp)
      .semantics { contentDescription = "Uhr ${display.timeLabel}" },
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.SpaceBetween,
  ) {
    Row(verticalAlignment = Alignment.Top) {
      Text(
        display.hour,
        color = digitColor,
        fontSize = if (display.standby) 96.sp else 132.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Thin,
        letterSpacing = (-6).sp,
        modifier = Modifier.semantics { contentDescription = "Stunde ${display.hour}" },
      )
      // Doppelpunkt pulsiert mit der Sekundenphase, im Standby bleibt er gedimmt.
      val colonAlpha = if (display.standby) 0.35f else ClockModel.dotPhase(display.second, nanoOfSecond) * 0.65f + 0.35f
      // The colon alpha is phase × 0.65 + 0.35, so a phase of 0 gives 0.35 and a phase of 1 gives
      // 1.0; in standby it stays at 0.35.
      Text(
        ":",
        color = digitColor.copy(alpha = colonAlpha),
        fontSize = if (display.standby) 96.sp else 132.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Thin,
        letterSpacing = (-6).sp,
      )
      Text(
        display.minute,
        color = digitColor,
        fontSize = if (display.standby) 96.sp else 132.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Thin,
        letterSpacing = (-6).sp,
        modifier = Modifier.semantics { contentDescription = "Minute ${display.minute}" },
      )
    }
    Column(
      Modifier
        .fillMaxHeight()
        .padding(vertical = 12.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.End,
    ) {
      // The dot gets the same phase as the colon, so both pulse together; in standby it is set
      // inactive.
      SecondsDot(
        phase = ClockModel.dotPhase(display.second, nanoOfSecond),
        active = !display.standby,
        label = display.secondsLabel,
      )
      Spacer(Modifier.height(14.dp))
      Text(
        display.dateLabel,
        color = subColor,
        fontSize = 13.sp,
        fontWeight = FontWeight.Light,
      )
      // The spacer sits inside the null check, so a missing alarm leaves no empty gap.
      if (display.nextAlarmLabel != null) {
        Spacer(Modifier.height(6.dp))
        Text(
          display.nextAlarmLabel,
          color = subColor,
          fontSize = 11.sp,
        )
      }
      // Appointment text may wrap to two lines at most; when it is null, it is left out together
      // with its spacer.
      if (display.nextAppointmentLabel != null) {
        Spacer(Modifier.height(4.dp))
        Text(
          display.nextAppointmentLabel,
          color = subColor,
          fontSize = 11.sp,
          maxLines = 2,
        )
      }
      if (display.standby) {
        Spacer(Modifier.height(8.dp))
        Text(
          "Standby",
          color = WidgetColors.standby.copy(alpha = 0.45f),
          fontSize = 9.sp,
        )
      }
    }
  }
}

/**
 * Sekundenpunkt mit Zahl: klein, per [animateFloatAsState] weich
 * ein- und ausgeblendet.
 */
@Composable
fun SecondsDot(phase: Float, active: Boolean, label: String, modifier: Modifier = Modifier) {
  // The animation target is the phase while active and a fixed 0.25 otherwise; the 90 ms tween
  // smooths the jump between per-second recompositions.
  val animated by animateFloatAsState(
    targetValue = if (active) phase else 0.25f,
    animationSpec = tween(durationMillis = 90),
    label = "secondsDot",
  )
  val base = if (active) WidgetColors.accent else WidgetColors.standby
  Row(
    modifier.semantics { contentDescription = "Sekunden $label" },
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      label,
      color = base.copy(alpha = 0.55f),
      fontSize = 12.sp,
      fontFamily = FontFamily.Monospace,
    )
    Spacer(Modifier.width(8.dp))
    Canvas(Modifier.size(11.dp)) {
      // On the 11 dp canvas the full radius is 5.5 dp; at animated 0.25 the alpha is 0.3625 and
      // the radius about 3.6 dp, and at 1.0 both reach full.
      drawCircle(
        color = base.copy(alpha = 0.15f + animated * 0.85f),
        radius = (size.minDimension / 2f) * (0.55f + animated * 0.45f),
      )
    }
  }
}

/**
 * Reiner Standby-Einsatzfall: schwarzer Hintergrund, darauf die
 * gedimmte Uhr.
 */
@Composable
fun StandbyClock(display: ClockDisplay, modifier: Modifier = Modifier) {
  Box(
    modifier
      .fillMaxSize()
      .background(Color.Black),
    contentAlignment = Alignment.Center,
  ) {
    // The display is copied with standby set to true, so the dimmed look applies whatever flag
    // came in.
    ClockFace(display.copy(standby = true), Modifier.fillMaxWidth())
  }
}
