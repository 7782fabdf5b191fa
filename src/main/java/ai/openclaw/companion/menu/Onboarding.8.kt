package ai.openclaw.companion.menu

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ProgressBar(progress: OnboardingProgress) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            OnboardingStep.entries.forEachIndexed { index, s ->
                val active = index == progress.index
                // Uses <= so every step up to and including the current one is filled in accent.
                // Only the current one is also widened to 34 dp.
                val done = index <= progress.index
                val width = if (active) 34.dp else 18.dp
                val color = if (done) MenuColors.accent else MenuColors.outline
                Box(
                    Modifier
                        .height(3.dp)
                        .width(width)
                        .background(color, RoundedCornerShape(2.dp)),
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        Text(
            "${progress.step.position}/${OnboardingStep.TOTAL}",
            color = MenuColors.textMuted,
            fontSize = 11.sp,
        )
        Spacer(Modifier.width(10.dp))
        Text(progress.step.title, color = MenuColors.textDim, fontSize = 11.sp)
    }
}

@Composable
private fun ListeningPulse(active: Boolean) {
    // When inactive, a static success-colored dot of the same 16 dp size is shown and the infinite
    // transition is never started.
    if (!active) {
        Box(
            Modifier
                .size(16.dp)
                .background(MenuColors.success, CircleShape),
        )
        return
    }
    val transition = rememberInfiniteTransition(label = "listen")
    // With Reverse, each 1100 ms tween plays forward and then back, so one full pulse lasts 2200
    // ms.
    val scale by transition.animateFloat(
        initialValue = 0.6f,
        targetValue = 1f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 1100, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        label = "pulse",
    )
    Canvas(Modifier.size(16.dp)) {
        // The scale runs from 0.6 to 1, so alpha swings between 0.52 and 0.70. Only the opacity
        // pulses; the radius stays at half the 16 dp canvas.
        drawCircle(
            color = MenuColors.accent.copy(alpha = 0.25f + scale * 0.45f),
            radius = size.minDimension / 2,
        )
    }
}
