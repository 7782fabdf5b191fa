package ai.openclaw.companion.menu

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SplashStep() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        WakingFace()
        Spacer(Modifier.width(32.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Hallo!", color = MenuColors.text, fontSize = 40.sp, fontWeight = FontWeight.Light)
            Spacer(Modifier.height(6.dp))
            Text("Ich bin gerade aufgewacht.", color = MenuColors.textDim, fontSize = 16.sp)
        }
    }
}

/** Pulsierendes Augen-Gesicht, das allmählich "aufwacht". */
@Composable
private fun WakingFace() {
    val t = rememberInfiniteTransition(label = "wake")
    // Runs 0.35 to 1 in 2600 ms, then back, so the halo alpha (0.1 × glow) swings between 0.035
    // and 0.1.
    val glow by t.animateFloat(
        initialValue = 0.35f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Reverse),
        label = "glow",
    )
    Canvas(Modifier.size(140.dp)) {
        // Everything scales with r, half the shorter side. At 140 dp, r = 70 dp and the eyes sit
        // 23.8 dp either side of centre.
        val r = size.minDimension / 2f
        // Glow
        drawCircle(MenuColors.accent.copy(alpha = 0.1f * glow), radius = r, center = center)
        // At 0.92r the outline ring stays inside the canvas.
        drawCircle(MenuColors.accent.copy(alpha = 0.45f), radius = r * 0.92f, center = center, style = Stroke(width = r * 0.02f))
        // Augen (geschlossen: Bögen)
        val eyeY = center.y
        for (dx in listOf(-0.34f, 0.34f)) {
            // Angles run clockwise from 3 o'clock, so 200° to 340° passes through the top (270°)
            // and each eye is an upward bow. The box is 0.4r wide, offset by 0.2r, which centres
            // it on the eye's x.
            drawArc(
                color = MenuColors.text, startAngle = 200f, sweepAngle = 140f, useCenter = false,
                topLeft = Offset(center.x + r * dx - r * 0.2f, eyeY - r * 0.22f),
                size = Size(r * 0.4f, r * 0.32f),
                style = Stroke(width = r * 0.05f, cap = StrokeCap.Round),
            )
        }
        // Zufriedenes Lächeln
        drawArc(
            color = MenuColors.text, startAngle = 20f, sweepAngle = 140f, useCenter = false,
            topLeft = Offset(center.x - r * 0.26f, eyeY + r * 0.02f),
            size = Size(r * 0.52f, r * 0.34f),
            style = Stroke(width = r * 0.05f, cap = StrokeCap.Round),
        )
    }
}
