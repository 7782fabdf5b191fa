/*
 * Compose building blocks for dark, muted widgets drawn from the WidgetColors palette. WidgetFrame
 * lays out an uppercase title header with an optional subtitle and trailing slot, then a fixed gap
 * and a content box that fills the remaining space. WidgetCard and WidgetButton draw rounded,
 * outlined surfaces with optional or enable-gated click handling. WeatherGlyph paints an icon for
 * a WeatherCode on a Canvas, expressing every coordinate as a fraction of the canvas width or
 * height, and the cloudy variants reuse the private cloud helper, shifted vertically to make room
 * for the marks drawn above or below it. Nothing is remembered between calls; all output is
 * recomputed from the parameters on each composition or draw.
 */
package ai.openclaw.companion.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared muted HUD chrome: label header + content slot. */
@Composable
fun WidgetFrame(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
  // The caller's modifier is applied first, so its size constraints run before fillMaxSize. The
  // description uses the title as passed, not the uppercased display text.
  Column(
    modifier =
      modifier
        .fillMaxSize()
        .background(WidgetColors.background)
        .padding(horizontal = 20.dp, vertical = 12.dp)
        .semantics { contentDescription = "Widget $title" },
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // SpaceBetween keeps the title column at the left and pushes the trailing slot to the right
    // edge.
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      Column {
        Text(
          text = title.uppercase(),
          color = WidgetColors.textDim,
          fontSize = 11.sp,
          fontWeight = FontWeight.Medium,
          letterSpacing = 1.6.sp,
        )
        if (subtitle != null) {
          // The subtitle is capped at one ellipsized line, so a long value cannot make the header
          // taller than two rows.
          Text(
            text = subtitle,
            color = WidgetColors.textMuted,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
      trailing?.invoke()
    }
    Box(Modifier.fillMaxWidth().height(10.dp))
    // Content fills whatever space remains below the header and the 10dp gap, anchored at the
    // top-left.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      content()
    }
  }
}

/** A flat muted card surface (no gloss). */
@Composable
fun WidgetCard(
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
  color: Color = WidgetColors.card,
  content: @Composable () -> Unit,
) {
  val shape = RoundedCornerShape(10.dp)
  // Clipping comes before background, so the fill takes the rounded shape. When onClick is null,
  // clickable is not added at all, so a plain card gets no ripple and no click semantics.
  Box(
    modifier =
      modifier
        .clip(shape)
        .background(color)
        .border(1.dp, WidgetColors.outline, shape)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
  ) {
    content()
  }
}

/** Accent action button. */
@Composable
fun WidgetButton(
  label: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  accent: Boolean = false,
  contentDescription: String? = null,
) {
  val shape = RoundedCornerShape(8.dp)
  // The disabled check comes first, so a disabled accent button looks the same as a disabled plain
  // one.
  val bg =
    when {
      !enabled -> WidgetColors.cardRaised
      accent -> WidgetColors.accent
      else -> WidgetColors.cardRaised
    }
  val fg =
    when {
      !enabled -> WidgetColors.textMuted
      // Near-black text gives contrast against the accent fill.
      accent -> Color(0xFF101010)
      else -> WidgetColors.text
    }
  Box(
    modifier =
      modifier
        .clip(shape)
        .background(bg)
        .border(1.dp, if (accent && enabled) WidgetColors.accent else WidgetColors.outline, shape)
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 9.dp)
        .semantics {
          // The description is only set when one is given; otherwise the label text serves as the
          // spoken content.
          if (contentDescription != null) this.contentDescription = contentDescription
        },
    contentAlignment = Alignment.Center,
  ) {
    Text(label, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Medium)
  }
}

/** Canvas-drawn weather glyph tinted with [tint]. */
@Composable
fun WeatherGlyph(
  code: WeatherCode,
  modifier: Modifier = Modifier,
  tint: Color = WidgetColors.accent,
) {
  Canvas(
    modifier =
      modifier.semantics { contentDescription = "Wetter ${code.defaultLabel()}" },
  ) {
    val w = size.width
    val h = size.height
    // This stroke is only used by the UNKNOWN outline circle.
    val stroke = Stroke(w * 0.05f)

    when (code) {
      WeatherCode.SUNNY -> {
        drawCircle(tint, w * 0.18f)
        // Eight rays at 45° steps run from 0.27w to 0.40w out from the center. Canvas y grows
        // downward, so with w = 100, i = 2 (90°) draws from (cx, cy+27) to (cx, cy+40), pointing
        // down.
        for (i in 0 until 8) {
          val a = Math.toRadians((i * 45.0))
          val r1 = w * 0.27f
          val r2 = w * 0.40f
          drawLine(
            tint,
            Offset(center.x + cosF(a) * r1, center.y + sinF(a) * r1),
            Offset(center.x + cosF(a) * r2, center.y + sinF(a) * r2),
            strokeWidth = w * 0.05f,
          )
        }
      }
      WeatherCode.PARTLY_CLOUDY -> {
        // The sun is drawn first so the cloud, pushed down by 0.10h, paints over its lower part.
        drawCircle(tint, w * 0.15f, Offset(w * 0.38f, h * 0.34f))
        cloud(WidgetColors.text.copy(alpha = 0.85f), w, h, h * 0.10f)
      }
      WeatherCode.CLOUDY -> cloud(WidgetColors.text.copy(alpha = 0.75f), w, h)
      WeatherCode.FOG -> {
        cloud(WidgetColors.text.copy(alpha = 0.55f), w, h, -h * 0.06f)
        for (i in 0 until 3) {
          // Three haze lines sit at 0.72h, 0.80h and 0.88h, below the raised cloud.
          val y = h * (0.72f + i * 0.08f)
          drawLine(WidgetColors.textDim, Offset(w * 0.18f, y), Offset(w * 0.82f, y),
              strokeWidth = w * 0.035f)
        }
      }
      WeatherCode.RAIN -> {
        cloud(WidgetColors.text.copy(alpha = 0.75f), w, h, -h * 0.06f)
        for (i in 0 until 4) {
          // Drops start at 0.26w, 0.42w, 0.58w and 0.74w, each slanting 0.04w to the left as it
          // falls.
          val x = w * (0.26f + i * 0.16f)
          drawLine(WidgetColors.rain, Offset(x, h * 0.70f), Offset(x - w * 0.04f, h * 0.90f),
              strokeWidth = w * 0.045f)
        }
      }
      WeatherCode.SNOW -> {
        cloud(WidgetColors.text.copy(alpha = 0.75f), w, h, -h * 0.06f)
        for (i in 0 until 3) {
          // The i % 2 term drops the middle flake to 0.88h while the outer two stay at 0.78h.
          drawCircle(Color.White.copy(alpha = 0.9f), w * 0.035f,
              Offset(w * (0.30f + i * 0.20f), h * (0.78f + (i % 2) * 0.10f)))
        }
      }
      WeatherCode.THUNDER -> {
        cloud(WidgetColors.text.copy(alpha = 0.7f), w, h, -h * 0.06f)
        // The bolt is a closed six-point zigzag filled with the accent color, starting just under
        // the raised cloud.
        val bolt = Path().apply {
          moveTo(w * 0.54f, h * 0.58f)
          lineTo(w * 0.42f, h * 0.78f)
          lineTo(w * 0.52f, h * 0.78f)
          lineTo(w * 0.46f, h * 0.95f)
          lineTo(w * 0.63f, h * 0.72f)
          lineTo(w * 0.53f, h * 0.72f)
          close()
        }
        drawPath(bolt, WidgetColors.accent)
      }
      WeatherCode.UNKNOWN -> {
        drawCircle(WidgetColors.textMuted, w * 0.26f, center, style = stroke)
      }
    }
  }
}

/** Three overlapping circles over a thick base line, shifted vertically by [offsetY]. */
private fun DrawScope.cloud(color: Color, w: Float, h: Float, offsetY: Float = 0f) {
  // With no offset, the outer circles sit at 0.55h and the larger middle circle 0.06h higher. The
  // 0.10w-thick base line at baseY + 0.11h flattens the cloud's bottom.
  val baseY = h * 0.55f + offsetY
  drawCircle(color, w * 0.15f, Offset(w * 0.36f, baseY))
  drawCircle(color, w * 0.19f, Offset(w * 0.52f, baseY - h * 0.06f))
  drawCircle(color, w * 0.14f, Offset(w * 0.68f, baseY))
  drawLine(color, Offset(w * 0.30f, baseY + h * 0.11f),
      Offset(w * 0.74f, baseY + h * 0.11f), strokeWidth = w * 0.10f)
}

/**
 * These convert the Double trig results to Float, as Offset requires.
 */
private fun cosF(rad: Double) = kotlin.math.cos(rad).toFloat()
private fun sinF(rad: Double) = kotlin.math.sin(rad).toFloat()
