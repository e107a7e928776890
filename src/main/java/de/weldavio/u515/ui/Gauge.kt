/*
 * Draws a 270° dial gauge with Compose, with a text readout stacked in its center. All dial
 * geometry is written in a 420-unit design square whose center is (210, 210), and each canvas
 * scales it by its actual width. One canvas paints the parts that depend only on the spec: bezel,
 * face, tick marks, inner disc and maker title. A second canvas reads the value State inside its
 * draw block and paints everything tied to the current value: progress trail, comet, lit ticks,
 * labels, inner ring and needle. Tick geometry and text layouts are remembered per spec, and
 * colorAt maps the value to the tint shared by the value layer.
 */
package de.weldavio.u515.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Interpolates linearly between value-sorted color stops; values below the first stop or above the
 * last are clamped to the end colors, and an empty list throws at first(). Example with SpeedSpec
 * stops: v = 75 falls between 50 (cyan) and 100, so the fraction is (75 − 50) / 50 = 0.5, halfway
 * between them. A duplicated stop value never divides by zero, because index i is only reached
 * once v is greater than the previous stop.
 */
fun colorAt(stops: List<Pair<Float, Color>>, v: Float): Color {
    if (v <= stops.first().first) return stops.first().second
    for (i in 1 until stops.size) {
        val (v1, c1) = stops[i]
        if (v <= v1) {
            val (v0, c0) = stops[i - 1]
            return lerp(c0, c1, (v - v0) / (v1 - v0))
        }
    }
    return stops.last().second
}

/** Instrument cluster: the dial WITH its center readout, sized as one unit. */
@Composable
fun Gauge(
    spec: GaugeSpec,
    value: State<Float>,
    bigText: String,
    unit: String,
    subText: String,
    bigSize: Float,
    modifier: Modifier = Modifier,
) {
    // The readout Column is 200 dp and is offset by 110 dp on each axis, which centers it in the
    // 420 dp box: (420 − 200) / 2 = 110.
    Box(modifier.size(420.dp)) {
        GaugeDial(spec, value, Modifier.fillMaxSize())
        Column(
            Modifier
                .offset(110.dp, 110.dp)
                .size(200.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                bigText,
                style = saira(size = bigSize, weight = 200, color = Palette.text, spacingEm = -0.02f),
            )
            Text(
                unit,
                style = inter(size = 11f, weight = 600, color = Palette.muted, spacingEm = 0.34f),
                modifier = Modifier.padding(start = 4.dp),
            )
            Spacer(Modifier.height(12.dp))
            // Thin 56 × 1 dp divider between the unit and the subtext.
            Box(
                Modifier
                    .width(56.dp)
                    .height(1.dp)
                    .background(Color(0x1FFFFFFF)),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                subText,
                style = saira(size = 14f, weight = 400, color = Palette.soft, spacingEm = 0.06f),
            )
        }
    }
}

@Composable
private fun GaugeDial(spec: GaugeSpec, value: State<Float>, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // Density.toSp on a Float treats numSize as pixels, so labels are measured in design units and
    // then grow with the dial when the canvas scales by k. Labels at or above redFrom are tinted
    // red, and the layouts are measured again only when the spec or density changes.
    val labels = remember(spec, density) {
        spec.labels.map { (v, text) ->
            val hot = spec.redFrom != null && v >= spec.redFrom
            val style = TextStyle(
                color = if (hot) Palette.red else Palette.soft,
                fontSize = with(density) { spec.numSize.toSp() },
                fontWeight = FontWeight(300),
                fontFamily = Saira,
            )
            v to measurer.measure(text, style)
        }
    }
    // Measured with the same px-to-sp conversion as the labels, so the title's 11 design units
    // scale with the dial.
    val makerLayout = remember(spec, density) {
        measurer.measure(
            spec.maker,
            TextStyle(
                color = Palette.dim,
                fontSize = with(density) { 11f.toSp() },
                fontWeight = FontWeight(600),
                fontFamily = Saira,
                letterSpacing = 0.32.em,
            ),
        )
    }

    // Major and mid ticks are found by checking whether the value is a whole multiple of the step.
    val ticks = remember(spec) {
        // The number of minor steps across the range, plus one tick at zero. For example,
        // SpeedSpec gives 200 / 2 = 100 steps, so 101 ticks. Each value is computed as i × minor
        // rather than by repeated addition, so rounding error does not build up across the dial.
        val n = (spec.max / spec.minor).roundToInt()
        (0..n).map { i ->
            val v = i * spec.minor
            // A tick is major when v / major is within 1e-4 of a whole number. For RPM, v = 1500
            // gives 1.5 and is not major, but 1500 / 500 = 3, so it is a mid tick.
            val major = abs(v / spec.major - Math.rint((v / spec.major).toDouble()).toFloat()) < 1e-4f
            val mid = !major && abs(v / spec.mid - Math.rint((v / spec.mid).toDouble()).toFloat()) < 1e-4f
            val len = if (major) 22f else if (mid) 13f else 7f
            // Zero sits at 135° and max at 135 + 270 = 405°, measured clockwise from 3 o'clock
            // because screen y points down. This leaves a 90° gap at the bottom of the dial.
            val a = Math.toRadians(135.0 + v.toDouble() * 270.0 / spec.max)
            val cos = cos(a).toFloat()
            val sin = sin(a).toFloat()
            // Every tick's outer end sits on radius 176, and it runs inward by its length: 22 for
            // major, 13 for mid, 7 for minor.
            val r1 = 176f
            val c = 210f
            Tick(
                v,
                major,
                mid,
                Offset(c + cos * r1, c + sin * r1),
                Offset(c + cos * (r1 - len), c + sin * (r1 - len)),
            )
        }
    }

    // needle geometry pointing at 0° (3 o'clock); rotated to the value angle
    val needle = remember {
        // A tapered sliver along +x, spanning radius 108 (318 − 210) to 176 (386 − 210). It is 5.2
        // units wide at the base and 1 unit wide at the tip, so the tip meets the tick ring.
        Path().apply {
            moveTo(318f, 207.4f); lineTo(386f, 209.5f)
            lineTo(386f, 210.5f); lineTo(318f, 212.6f); close()
        }
    }
    // Kept across recompositions; its color and mask filter are reset on every draw before use.
    val glowPaint = remember {
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    }

    Box(modifier) {
        // ── static bezel + face + ticks + maker title ──
        Canvas(Modifier.fillMaxSize().graphicsLayer()) {
            // Pixels per design unit; an 840 px wide canvas gives k = 2. This canvas does not read
            // the value, so it depends only on the spec.
            val k = size.width / 420f
            val cx = 210f
            val cy = 210f
            withTransform({ scale(k, k, Offset.Zero) }) {
                // bezel
                drawCircle(
                    brush = Brush.linearGradient(
                        listOf(
                            Color(0xFF6B7884),
                            Color(0xFF151A1F),
                            Color(0xFF3B444C),
                            Color(0xFF0C0F12),
                        ),
                        Offset(0f, 0f),
                        Offset(420f, 420f),
                    ),
                    radius = 207f,
                    center = Offset(cx, cy),
                    style = Stroke(width = 3f),
                )
                // face
                drawCircle(
                    brush = Brush.radialGradient(
                        0.00f to Color(0xFF101820),
                        0.75f to Color(0xFF070B0F),
                        1.00f to Color(0xFF030506),
                        center = Offset(210f, 189f),
                        radius = 231f,
                    ),
                    radius = 204f,
                    center = Offset(210f, 210f),
                )
                // arc track
                drawArc(
                    color = Color(0x0DFFFFFF),
                    startAngle = 135f,
                    sweepAngle = 270f,
                    useCenter = false,
                    topLeft = Offset(20f, 20f),
                    size = Size(380f, 380f),
                    style = Stroke(width = 4f, cap = StrokeCap.Round),
                )
                // ticks
                for (t in ticks) {
                    // Ticks at or above redFrom use red tones in the unlit layer too; with a null
                    // redFrom every tick stays grey.
                    val red = spec.redFrom != null && t.value >= spec.redFrom
                    val color = when {
                        red && t.major -> Color(0xFFFF4D4D)
                        red -> Color(0xFFC83434)
                        t.major -> Color(0xFF8C99A3)
                        t.mid -> Color(0xFF4F5C66)
                        else -> Color(0xFF2F3A43)
                    }
                    drawLine(
                        color,
                        t.outer,
                        t.inner,
                        strokeWidth = if (t.major) 3f else if (t.mid) 1.8f else 1.2f,
                        cap = if (t.major) StrokeCap.Round else StrokeCap.Butt,
                    )
                }
                // inner dial disc
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color(0xFF0F161C), Color(0xFF05080A)),
                        center = Offset(210f, 168f),
                        radius = 125f,
                    ),
                    radius = 104f,
                    center = Offset(210f, 210f),
                )
                // Faint hairline ring 6 units inside the edge of the inner disc.
                drawCircle(
                    Color(0x0AFFFFFF),
                    radius = 98f,
                    center = Offset(210f, 210f),
                    style = Stroke(width = 1f),
                )
                // maker title
                drawText(makerLayout, topLeft = Offset(cx - makerLayout.size.width / 2f, 384f - makerLayout.size.height * 0.7f))
            }
        }

        // ── value layer ── redrawn when the value changes
        Canvas(Modifier.fillMaxSize().graphicsLayer()) {
            val k = size.width / 420f
            // Values are clamped into 0..max, so negative or overflowing input pins the needle and
            // arc to the ends of the scale.
            val v = value.value.coerceIn(0f, spec.max)
            val frac = v / spec.max
            val cx = 210f
            val cy = 210f
            // One tint taken from tailStops at the current value drives the trail, comet, mid and
            // minor swept ticks, inner ring and needle glow.
            val tip = colorAt(spec.tailStops, v)
            withTransform({ scale(k, k, Offset.Zero) }) {
                // Below 0.002 × 270 = 0.54° of sweep, the trail, comet and lit ticks are all
                // skipped, including the tick at zero.
                if (frac > 0.002f) {
                    val head = 135f + frac * 270f
                    // progress arc trail (wide faint + bright)
                    drawArc(
                        tip.copy(alpha = 0.10f),
                        135f,
                        frac * 270f,
                        false,
                        topLeft = Offset(20f, 20f),
                        size = Size(380f, 380f),
                        style = Stroke(width = 16f, cap = StrokeCap.Round),
                    )
                    drawArc(
                        tip.copy(alpha = 0.18f),
                        135f,
                        frac * 270f,
                        false,
                        topLeft = Offset(20f, 20f),
                        size = Size(380f, 380f),
                        style = Stroke(width = 9f, cap = StrokeCap.Round),
                    )
                    // The bright core stroke shades from the zero-value stop color to the current
                    // tint along the bottom-left to top-right diagonal.
                    drawArc(
                        Brush.linearGradient(
                            listOf(colorAt(spec.tailStops, 0f), tip),
                            Offset(0f, 420f),
                            Offset(420f, 0f),
                        ),
                        135f,
                        frac * 270f,
                        false,
                        topLeft = Offset(20f, 20f),
                        size = Size(380f, 380f),
                        style = Stroke(width = 4f, cap = StrokeCap.Round),
                    )
                    // conic comet sweeping behind the head (46°)
                    val span = min(46f, frac * 270f)
                    // Sweep-gradient stop positions are fractions of a full turn starting at 0°,
                    // and the rotation by head − span moves that start to the tail of the comet.
                    // For example, frac = 0.5 puts the head at 270°, rotates the drawing by 224°,
                    // and places the stops across 0..46/360 ≈ 0.128. Alpha peaks at the head, and
                    // the transparent stop 0.002 past it keeps the gradient from bleeding around
                    // the circle.
                    val fracSpan = span / 360f
                    withTransform({ rotate(head - span, pivot = Offset(cx, cy)) }) {
                        // A 284-unit oval with a 68-wide stroke covers radius 142 ± 34, that is
                        // 108 to 176, the same band as the needle.
                        drawArc(
                            brush = Brush.sweepGradient(
                                0f to tip.copy(alpha = 0f),
                                (0.35f * fracSpan) to tip.copy(alpha = 0.05f),
                                (0.65f * fracSpan) to tip.copy(alpha = 0.17f),
                                (0.88f * fracSpan) to tip.copy(alpha = 0.38f),
                                fracSpan to tip.copy(alpha = 0.58f),
                                (fracSpan + 0.002f).coerceAtMost(1f) to tip.copy(alpha = 0f),
                                1f to tip.copy(alpha = 0f),
                                center = Offset(cx, cy),
                            ),
                            0f,
                            span,
                            false,
                            topLeft = Offset(cx - 142f, cy - 142f),
                            size = Size(284f, 284f),
                            style = Stroke(width = 68f),
                        )
                    }
                    // swept ticks
                    for (t in ticks) {
                        // The early break depends on ticks being in ascending value order, which
                        // the construction from i = 0 upward guarantees. The 1e-3 margin lets a
                        // tick exactly at the value light up.
                        if (t.value > v + 1e-3f) break
                        val red = spec.redFrom != null && t.value >= spec.redFrom
                        val color = when {
                            red && t.major -> Color(0xFFFF4D4D)
                            red -> Color(0xFFFF3B3B)
                            t.major -> Color.White
                            t.mid -> tip
                            else -> tip.copy(alpha = 0.85f)
                        }
                        drawLine(
                            color,
                            t.outer,
                            t.inner,
                            strokeWidth = if (t.major) 3f else if (t.mid) 1.8f else 1.2f,
                            cap = if (t.major) StrokeCap.Round else StrokeCap.Butt,
                        )
                    }
                }
                // numbers on top of sweep
                for ((v, text) in labels) {
                    // Labels sit on radius 134 at the same angle formula as the ticks, and each is
                    // centered on its measured size.
                    val a = Math.toRadians(135.0 + v.toDouble() * 270.0 / spec.max)
                    val x = cx + cos(a).toFloat() * 134f
                    val y = cy + sin(a).toFloat() * 134f
                    drawText(text, topLeft = Offset(x - text.size.width / 2f, y - text.size.height / 2f))
                }
                // inner ring
                drawCircle(
                    tip.copy(alpha = 0.25f),
                    radius = 104f,
                    center = Offset(210f, 210f),
                    style = Stroke(width = 1f),
                )
                // needle
                val angle = 135f + frac * 270f
                // The needle path points at 0°, so rotating it by the value angle around the
                // center aims it at the value.
                withTransform({ rotate(angle, pivot = Offset(cx, cy)) }) {
                    glowPaint.style = android.graphics.Paint.Style.FILL
                    glowPaint.color = tip.toArgb()
                    // The blurred fill goes through the native Android canvas so the paint's
                    // BlurMaskFilter applies. It paints a soft glow in the tint, and the white
                    // needle is then drawn on top of it.
                    glowPaint.maskFilter = android.graphics.BlurMaskFilter(6f, android.graphics.BlurMaskFilter.Blur.NORMAL)
                    drawContext.canvas.nativeCanvas.drawPath(needle.asAndroidPath(), glowPaint)
                    drawPath(needle, Color.White)
                    // Small dot at the needle tip, which sits on radius 176.
                    drawCircle(Color.White, radius = 2.2f, center = Offset(386f, 210f))
                }
            }
        }
    }
}

// ── gauge specs ──────────────────────────────────────────────────

val SpeedSpec = GaugeSpec(
    max = 200f, minor = 2f, mid = 10f, major = 20f, redFrom = null,
    labels = (0..10).map { it * 20f to (it * 20).toString() },
    numSize = 19f,
    Color(0xFF1A5CFF), Color(0xFF5EE8FF), Color(0xFF3AA8FF), Color(0xFF5FD2FF),
    Color(0xFF8FE4FF), Color(0xFF5EE8FF), Color(0x295EE8FF), maker = "KESTREL",
    tailStops = listOf(
        0f to Palette.green, 50f to Palette.cyan, 100f to Color(0xFF3A8CFF),
        130f to Palette.amber, 160f to Color(0xFFFF4D4D), 200f to Color(0xFFFF283C),
    ),
)

/**
 * Tick steps of 100, 500 and 1000 give 71 ticks. Labels read 0 to 7, matching the ×1000 maker
 * title, and redFrom = 6000 tints the 6 and 7 labels and every tick from 6000 up.
 */
val RpmSpec = GaugeSpec(
    max = 7000f, minor = 100f, mid = 500f, major = 1000f, redFrom = 6000f,
    labels = (0..7).map { it * 1000f to it.toString() },
    numSize = 22f,
    Color(0xFFFF9A1F), Color(0xFFFFD27A), Color(0xFFFF9A1F), Color(0xFFFFBF5E),
    Color(0xFFFFD58A), Palette.amber, Color(0x2EFFAB33), maker = "×1000 RPM",
    tailStops = listOf(
        0f to Color(0xFFFFB347), 3000f to Color(0xFFFF9A1F), 5000f to Color(0xFFFF7A1F),
        6000f to Color(0xFFFF3B3B), 7000f to Color(0xFFFF2030),
    ),
)
