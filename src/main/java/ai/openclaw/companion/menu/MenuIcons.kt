/*
 * Draws the menu's line-art icons on a Compose Canvas. The composable MenuIcon wraps a Canvas,
 * adds image semantics when it is given a description, and passes the drawing to drawMenuIcon,
 * which switches on the enum and issues DrawScope calls. Positions go through the local helper p,
 * which maps 0..1 fractions to the canvas's width and height, while stroke widths and radii scale
 * from width alone.
 */
package ai.openclaw.companion.menu

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import kotlin.math.cos
import kotlin.math.sin

/**
 * Hand-drawn line-art icons for the menu. The icons share one visual language:
 * outline-only shapes with round stroke caps, the base stroke being 7.5% of the
 * icon width. They are drawn on `Canvas` so the stroke weight and silhouette
 * are identical at every size.
 *
 * Coordinates are authored on a 0..1 grid and scaled to the composable's size.
 */
@Composable
fun MenuIcon(
    icon: MenuIcon,
    modifier: Modifier = Modifier,
    tint: Color = MenuColors.text,
    contentDescription: String? = null,
) {
    // Semantics are attached only when a description is given; with null the icon gets no content
    // description or Image role.
    val descriptionModifier =
        if (contentDescription != null) {
            Modifier.semantics {
                this.contentDescription = contentDescription
                role = Role.Image
            }
        } else {
            Modifier
        }
    // then() keeps the caller's modifier first and appends the semantics after it.
    Canvas(modifier = modifier.then(descriptionModifier)) { drawMenuIcon(icon, tint) }
}

fun DrawScope.drawMenuIcon(
    icon: MenuIcon,
    color: Color,
) {
    // Width and height are read separately: p stretches positions on a non-square canvas, but
    // circles keep a width-based radius and stay round.
    val w = size.width
    val h = size.height
    // Shared outline stroke at 7.5% of width, so a 48 px wide icon gets a 3.6 px line.
    val stroke = Stroke(width = w * 0.075f, cap = StrokeCap.Round)
    // Converts a grid fraction to pixels; on a 100 by 100 canvas p(0.36f, 0.41f) gives (36, 41).
    fun p(
        x: Float,
        y: Float,
    ): Offset = Offset(w * x, h * y)

    when (icon) {
        MenuIcon.Wake -> {
            drawCircle(color, radius = w * 0.40f, center = center, style = stroke)
            // The eyes pass no style, so they are filled dots rather than outlines.
            drawCircle(color, radius = w * 0.045f, center = p(0.36f, 0.41f))
            drawCircle(color, radius = w * 0.045f, center = p(0.64f, 0.41f))
            // Gentle smile.
            drawArc(
                color = color,
                startAngle = 20f,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = p(0.30f, 0.32f),
                size = Size(w * 0.40f, h * 0.36f),
                style = Stroke(width = w * 0.06f, cap = StrokeCap.Round),
            )
        }

        MenuIcon.Sleep -> {
            // Crescent moon: outer disc minus an offset inner disc.
            drawPath(
                path =
                    Path().apply {
                        // Difference subtracts the smaller disc, shifted up and right, from the
                        // outer disc and leaves a crescent; the stroke then traces that shape's
                        // outline.
                        op(
                            Path().apply { addOval(Rect(center = p(0.50f, 0.50f), radius = w * 0.40f)) },
                            Path().apply { addOval(Rect(center = p(0.66f, 0.38f), radius = w * 0.34f)) },
                            PathOperation.Difference,
                        )
                    },
                color = color,
                style = Stroke(width = w * 0.07f, cap = StrokeCap.Round),
            )
        }

        MenuIcon.Weather -> {
            // Sun behind a cloud.
            drawCircle(color, radius = w * 0.19f, center = p(0.63f, 0.34f), style = stroke)
            // Eight rays at 45 degree steps. For i = 0, dx = 0.3w and dy = 0, so the ray runs from
            // 0.225w to 0.345w left of the sun's centre. It starts just outside the 0.19w sun
            // radius, which leaves a gap. Subtracting the offset flips each ray, but the eight
            // still cover the full circle.
            for (i in 0 until 8) {
                val angle = Math.toRadians(i * 45.0)
                val dx = (cos(angle) * w * 0.3).toFloat()
                val dy = (sin(angle) * w * 0.3).toFloat()
                drawLine(color, p(0.63f, 0.34f) - Offset(dx, dy) * 0.75f, p(0.63f, 0.34f) - Offset(1.15f * dx, 1.15f * dy), strokeWidth = w * 0.06f, cap = StrokeCap.Round)
            }
            // The cloud is drawn after the sun and rays, so its outline lies on top of them.
            drawRoundRect(
                color = color,
                topLeft = p(0.10f, 0.58f),
                size = Size(w * 0.56f, h * 0.26f),
                cornerRadius = CornerRadius(w * 0.13f),
                style = stroke,
            )
        }

        MenuIcon.Clock -> {
            drawCircle(color, radius = w * 0.42f, center = center, style = stroke)
            // Minute hand points straight up; the second hand runs from the centre to (0.68,
            // 0.56), toward the lower right.
            drawLine(color, center, p(0.50f, 0.26f), strokeWidth = w * 0.075f, cap = StrokeCap.Round)
            drawLine(color, center, p(0.68f, 0.56f), strokeWidth = w * 0.075f, cap = StrokeCap.Round)
        }

        MenuIcon.Todos -> {
            // Checklist: two checked rows with a rule each, then an open rule.
            drawLine(color, p(0.08f, 0.28f), p(0.20f, 0.40f), strokeWidth = w * 0.07f, cap = StrokeCap.Round)
            drawLine(color, p(0.20f, 0.40f), p(0.40f, 0.16f), strokeWidth = w * 0.07f, cap = StrokeCap.Round)
            drawLine(color, p(0.50f, 0.26f), p(0.92f, 0.26f), strokeWidth = w * 0.07f, cap = StrokeCap.Round)
            drawLine(color, p(0.08f, 0.62f), p(0.20f, 0.74f), strokeWidth = w * 0.07f, cap = StrokeCap.Round)
            drawLine(color, p(0.20f, 0.74f), p(0.40f, 0.50f), strokeWidth = w * 0.07f, cap = StrokeCap.Round)
            drawLine(color, p(0.50f, 0.62f), p(0.92f, 0.62f), strokeWidth = w * 0.07f, cap = StrokeCap.Round)
            // This third rule has no tick in front of it, which marks it as the open item.
            drawLine(color, p(0.50f, 0.88f), p(0.92f, 0.88f), strokeWidth = w * 0.07f, cap = StrokeCap.Round)
        }

        MenuIcon.Camera -> {
            drawRoundRect(
                color = color,
                topLeft = p(0.08f, 0.30f),
                size = Size(w * 0.84f, h * 0.56f),
                cornerRadius = CornerRadius(w * 0.10f),
                style = stroke,
            )
            // The viewfinder's top is at 0.14 and its height is 0.16, so it sits on the body's top
            // edge at 0.30. Its stroke has no round cap.
            drawRoundRect(
                color = color,
                topLeft = p(0.30f, 0.14f),
                size = Size(w * 0.26f, h * 0.16f),
                cornerRadius = CornerRadius(w * 0.05f),
                style = Stroke(width = w * 0.06f),
            )
            drawCircle(color, radius = w * 0.16f, center = p(0.50f, 0.58f), style = stroke)
        }

        // A plain placeholder: one solid disc.
        MenuIcon.QuickActions -> drawCircle(color, radius = w * 0.30f, center = center)
        // Each pair is (row y, knob x) as grid fractions.
        MenuIcon.Settings -> {
            // Equalizer: three sliders with offset knobs.
            val rows = listOf(0.26f to 0.66f, 0.52f to 0.36f, 0.78f to 0.58f)
            rows.forEach { (y, knob) ->
                drawLine(color, p(0.08f, y), p(0.92f, y), strokeWidth = w * 0.065f, cap = StrokeCap.Round)
                // A background-coloured disc hides the slider line under the knob so the ring
                // reads as hollow. It has to be drawn after the line and before the ring.
                drawCircle(MenuColors.background, radius = w * 0.10f, center = p(knob, y))
                drawCircle(color, radius = w * 0.10f, center = p(knob, y), style = Stroke(width = w * 0.065f))
            }
        }
    }
}
