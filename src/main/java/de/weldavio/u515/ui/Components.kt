/*
 * Provides stateless Compose pieces: a rounded card container, a pill-shaped text label and
 * canvas-drawn graphics (a battery, a gear, a check mark and a line chart). Each drawing
 * composable paints only into the space its modifier gives it and scales its geometry from that
 * size, so callers must size the modifier. Nothing is shared between them except the card shape.
 * Each redraws purely from its parameters.
 */
package de.weldavio.u515.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * One shape instance feeds both clip and border, so the border traces exactly the outline that the
 * background is cut to.
 */
private val CardShape = RoundedCornerShape(26.dp)

@Composable
fun CockpitCard(
    modifier: Modifier,
    padding: PaddingValues = PaddingValues(horizontal = 22.dp, vertical = 20.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here: clip comes before background so the gradient gets rounded
    // corners, and padding comes last so it insets the content inside the border rather than
    // outside it.
    Column(
        modifier = modifier
            .clip(CardShape)
            .background(
                Brush.verticalGradient(
                    listOf(Color(0x0BFFFFFF), Color(0x04FFFFFF)),
                ),
            )
            .border(1.dp, Color(0x12FFFFFF), CardShape)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
fun Pill(text: String, color: Color, bg: Color, modifier: Modifier = Modifier) {
    // RoundedCornerShape clamps each corner to half the smaller side, so this oversized radius
    // gives semicircular ends at any text height.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        Text(text = text, style = inter(size = 10f, weight = 600, color = color, spacingEm = 0.16f))
    }
}

@Composable
fun BatteryIcon(fraction: Float?, charging: Boolean, modifier: Modifier) {
    Canvas(modifier = modifier) {
        // The artwork is laid out in a 150-unit-wide space, and s converts units to pixels. Both x
        // and y use the width-based factor to keep proportions, so a 300px-wide canvas gives s = 2
        // and the body starts at 8px. The drawing reaches 120 units tall, so the modifier should
        // be about 150:120.
        val s = size.width / 150f
        fun x(v: Float) = v * s
        fun y(v: Float) = v * s
        // Terminals
        drawRoundRect(
            color = Color(0xFF8A2A2A),
            topLeft = Offset(x(22f), y(6f)),
            size = Size(x(26f), y(12f)),
            cornerRadius = CornerRadius(x(3f)),
        )
        // The second terminal mirrors the first at x 102..128. The plus and minus marks are
        // centred over the two terminals.
        drawRoundRect(
            color = Color(0xFF3A434C),
            topLeft = Offset(x(102f), y(6f)),
            size = Size(x(26f), y(12f)),
            cornerRadius = CornerRadius(x(3f)),
        )
        // Body
        drawRoundRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color(0xFF20282F), Color(0xFF0B0F12)),
                startY = y(16f),
                endY = y(120f),
            ),
            topLeft = Offset(x(4f), y(16f)),
            size = Size(x(142f), y(104f)),
            cornerRadius = CornerRadius(x(14f)),
        )
        // The outline repeats the body rectangle and is drawn after the fill so the stroke sits on
        // top of the gradient.
        drawRoundRect(
            color = Color(0xFF36414A),
            topLeft = Offset(x(4f), y(16f)),
            size = Size(x(142f), y(104f)),
            cornerRadius = CornerRadius(x(14f)),
            style = Stroke(width = x(2f)),
        )
        // Plus and minus marks
        val plusColor = Color(0xFFC9D4DC)
        // This draws a cross centred on (cx, cy) with arms 6 units each way.
        fun plus(cx: Float, cy: Float) {
            drawLine(
                color = plusColor,
                start = Offset(x(cx), y(cy - 6f)),
                end = Offset(x(cx), y(cy + 6f)),
                strokeWidth = x(2.4f),
                cap = StrokeCap.Round,
            )
            drawLine(
                color = plusColor,
                start = Offset(x(cx - 6f), y(cy)),
                end = Offset(x(cx + 6f), y(cy)),
                strokeWidth = x(2.4f),
                cap = StrokeCap.Round,
            )
        }
        // The centre x of 35 is the middle of the left terminal (22..48). The minus line spans
        // 109..121, centred at 115 over the right terminal.
        plus(35f, 40f)
        drawLine(
            color = plusColor,
            start = Offset(x(109f), y(40f)),
            end = Offset(x(121f), y(40f)),
            strokeWidth = x(2.4f),
            cap = StrokeCap.Round,
        )

        // Level bar
        drawRoundRect(
            color = Color(0xFF060809),
            topLeft = Offset(x(16f), y(60f)),
            size = Size(x(118f), y(46f)),
            cornerRadius = CornerRadius(x(8f)),
        )
        // A null fraction draws as empty. Clamping keeps the fill inside the trough, so 1.4 draws
        // as full.
        val f = (fraction ?: 0f).coerceIn(0f, 1f)
        // When f is zero the fill is skipped, so no zero-width rectangle is drawn.
        if (f > 0f) {
            // Any fraction under 0.3 switches to the alternate colour pair. For example, 0.25 uses
            // it and 0.3 does not.
            val isLow = f < 0.3f
            val grad = if (isLow) {
                listOf(Color(0xFFC77A1A), Palette.amber)
            } else {
                listOf(Color(0xFF1FBF86), Palette.green)
            }
            // The fill sits 4 units inside the trough (16..134 by 60..106), and its width is 110
            // units times f, so 0.5 gives 55 units. The gradient spans the full 20..130 range
            // regardless of f, so a partial bar shows only the left part of it.
            drawRoundRect(
                brush = Brush.horizontalGradient(grad, startX = x(20f), endX = x(130f)),
                topLeft = Offset(x(20f), y(64f)),
                size = Size(x(110f) * f, y(38f)),
                cornerRadius = CornerRadius(x(5f)),
            )
        }
        if (charging) {
            // The closed bolt polygon lies within x 67..81 and y 66..94, inside the level bar. It
            // is drawn after the fill so it stays visible on top.
            val bolt = Path().apply {
                moveTo(x(76f), y(66f))
                lineTo(x(67f), y(81f))
                lineTo(x(74f), y(81f))
                lineTo(x(71f), y(94f))
                lineTo(x(81f), y(77f))
                lineTo(x(74f), y(77f))
                close()
            }
            drawPath(bolt, Color(0xFF05110C))
        }
    }
}

@Composable
fun Sparkline(
    values: List<Float>,
    lo: Float,
    hi: Float,
    modifier: Modifier,
) {
    Canvas(modifier = modifier) {
        // With zero or one value no segment exists, so a flat midline is drawn and return@Canvas
        // exits only the draw lambda.
        if (values.size < 2) {
            drawLine(
                color = Color(0x664FD8FF),
                start = Offset(0f, size.height / 2f),
                end = Offset(size.width, size.height / 2f),
                strokeWidth = 1.5f,
            )
            return@Canvas
        }
        val path = Path()
        // n counts segments, so points spread evenly across the width. With 5 values n is 4, and
        // index 2 lands at half the width.
        val n = values.size - 1
        values.forEachIndexed { i, v ->
            val sx = size.width * i / n.toFloat()
            // Each value is normalised into lo..hi and clamped, so outliers pin to the top or
            // bottom edge.
            val t = ((v - lo) / (hi - lo)).coerceIn(0f, 1f)
            // Y is inverted because canvas y grows downward, and 2px margins keep the stroke off
            // the edges. At a height of 40 with t = 0.5, sy = 40 - 2 - 36 * 0.5 = 20.
            val sy = size.height - 2f - (size.height - 4f) * t
            if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
        }
        drawPath(
            path = path,
            color = Palette.cyan,
            style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

@Composable
fun GearIcon(color: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The radius comes from the smaller side, so the gear stays round on a non-square canvas.
        val r = minOf(size.width, size.height) / 2f
        // 8 teeth around
        for (i in 0 until 8) {
            // Eight radial teeth are placed every 45 degrees, each running from 0.55r to 0.95r.
            val angle = Math.toRadians(i * 45.0)
            val cosA = cos(angle).toFloat()
            val sinA = sin(angle).toFloat()
            val x1 = cx + r * 0.55f * cosA
            val y1 = cy + r * 0.55f * sinA
            val x2 = cx + r * 0.95f * cosA
            val y2 = cy + r * 0.95f * sinA
            drawLine(color = color, start = Offset(x1, y1), end = Offset(x2, y2), strokeWidth = r * 0.28f, cap = StrokeCap.Round)
        }
        // The ring at 0.62r with a stroke of 0.22r covers 0.51r..0.73r, hiding the inner ends of
        // the teeth.
        drawCircle(color = color, radius = r * 0.62f, center = Offset(cx, cy), style = Stroke(width = r * 0.22f))
        drawCircle(color = color, radius = r * 0.2f, center = Offset(cx, cy))
    }
}

@Composable
fun CheckIcon(color: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        // Only the width is used for both axes, so the mark assumes a square canvas. The path is
        // an open two-segment stroke built from fractions of that side.
        val s = size.width
        val path = Path().apply {
            moveTo(s * 0.18f, s * 0.52f)
            lineTo(s * 0.40f, s * 0.74f)
            lineTo(s * 0.84f, s * 0.28f)
        }
        drawPath(path, color, style = Stroke(width = s * 0.13f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
fun ValueLabel(label: String, modifier: Modifier = Modifier) {
    Text(text = label, style = labelStyle, modifier = modifier)
}
