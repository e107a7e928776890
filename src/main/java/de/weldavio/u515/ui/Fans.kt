/*
 * Runs one frame loop that advances four shared float states (two rotor angles, a speed and an
 * airflow phase) and one Canvas that reads them each frame. The Canvas draws the housing, then
 * calls drawFan once per fan with that fan's angle and a flow phase. drawFan layers cavity, rotor,
 * blur disc, drawWind particles, struts and hub in that order, so the hub covers the blade roots
 * and strut ends. Speed is eased toward a target picked from the latest stage, so a stage change
 * never makes the fans jump.
 */
package de.weldavio.u515.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

// Animated fan assembly: a housing with a big and a small fan, drawn in design
// units (304 wide) and scaled to the canvas width. Per-frame spinning, motion
// blur and airflow particles.

// Blade outline as x,y pairs around the rotor centre.
private val BLADE_POINTS = floatArrayOf(
    26f, 0.0f, 28.9f, 0.2f, 31.8f, 0.5f, 34.7f, 1.0f, 37.6f, 1.6f, 40.5f, 2.4f,
    43.4f, 3.4f, 46.2f, 4.5f, 49.0f, 5.9f, 51.7f, 7.4f, 54.4f, 9.2f, 57.0f, 11.1f,
    59.5f, 13.3f, 62.0f, 15.6f, 64.3f, 18.2f, 66.5f, 21.0f, 68.6f, 24.1f, 70.5f, 27.3f,
    72.2f, 30.8f, 73.8f, 34.4f, 75.1f, 38.3f, 76.3f, 42.4f, 77.1f, 46.7f, 77.8f, 51.1f,
    78.1f, 55.8f, 83.7f, 49.0f, 88.5f, 41.6f, 92.3f, 33.7f, 95.2f, 25.3f, 96.9f, 16.6f,
    97.5f, 7.8f, 97.0f, -1.0f, 95.5f, -9.6f, 92.3f, -11.7f, 89.1f, -13.6f, 85.9f,
    -15.2f, 82.7f, -16.6f, 79.4f, -17.8f, 76.2f, -18.8f, 73.0f, -19.6f, 69.8f, -20.3f,
    66.6f, -20.7f, 63.5f, -20.9f, 60.4f, -21.0f, 57.3f, -21.0f, 54.3f, -20.7f, 51.3f,
    -20.4f, 48.3f, -19.9f, 45.4f, -19.2f, 42.6f, -18.5f, 39.8f, -17.6f, 37.0f, -16.7f,
    34.3f, -15.6f, 31.6f, -14.5f, 28.9f, -13.3f, 26.3f, -12.0f, 23.7f, -10.6f,
)

// Blade gradient in rotor units, from (20,-30) to (100,60).
private val bladeBrush: Brush = Brush.linearGradient(
    colors = listOf(Color(0xFF3A444D), Color(0xFF1C2329), Color(0xFF0F1418)),
    start = Offset(20f, -30f),
    end = Offset(100f, 60f),
)

/**
 * Joins consecutive x,y pairs of BLADE_POINTS into one closed polygon, so the array length must
 * stay even or the last read of i + 1 goes out of bounds.
 */
private fun bladePath(): Path = Path().apply {
    moveTo(BLADE_POINTS[0], BLADE_POINTS[1])
    var i = 2
    while (i < BLADE_POINTS.size) {
        lineTo(BLADE_POINTS[i], BLADE_POINTS[i + 1])
        i += 2
    }
    close()
}

/**
 * The fan assembly. [stage] 1 drives the fans toward 1.3 rev/s, 2 toward
 * 2.1 rev/s, anything else toward a stop; the speed approaches its target
 * with a 0.9 s time constant. The small fan turns 1.25× as fast as the big one.
 */
@Composable
fun FanAssembly(stage: Int?, modifier: Modifier = Modifier) {
    val angleBig = remember { mutableFloatStateOf(0f) }
    val angleSmall = remember { mutableFloatStateOf(0f) }
    val omega = remember { mutableFloatStateOf(0f) } // rev/s
    val flow = remember { mutableFloatStateOf(0f) }  // airflow phase
    // The effect is keyed on Unit and never restarts, so it reads stage through this holder; omega
    // then keeps its value across stage changes.
    val latestStage = rememberUpdatedState(stage)

    LaunchedEffect(Unit) {
        // A zero here marks "no previous frame": the first frame only records its timestamp.
        var last = 0L
        while (true) {
            withFrameNanos { t ->
                if (last != 0L) {
                    // Clamping caps a stalled or resumed frame, for example a 250 ms gap, at a 0.1
                    // s step, so the fans never lurch forward.
                    val dt = ((t - last) / 1e9f).coerceIn(0f, 0.1f)
                    val target = when (latestStage.value) {
                        1 -> 1.3f
                        2 -> 2.1f
                        else -> 0f
                    }
                    // Exponential easing that gives the same curve at any frame rate; at 60 fps,
                    // dt ≈ 0.0167 gives a factor of about 0.0183, so the first frame from rest
                    // toward 2.1 sets omega to about 0.0385.
                    omega.floatValue += (target - omega.floatValue) * (1f - exp(-dt / 0.9f))
                    // Omega stays between 0 and 2.1, so angles only grow and the modulo keeps them
                    // in [0, 360); at full speed and 60 fps the big fan turns about 12.6° per
                    // frame.
                    angleBig.floatValue = (angleBig.floatValue + omega.floatValue * 360f * dt) % 360f
                    angleSmall.floatValue =
                        (angleSmall.floatValue + omega.floatValue * 1.25f * 360f * dt) % 360f
                    // In drawWind the phase is multiplied by 2.2, and 2.2 × 1000 and 2.2 × 1200
                    // (small fan) are whole numbers, so this wrap leaves particle phases unchanged
                    // apart from float rounding.
                    flow.floatValue = (flow.floatValue + omega.floatValue * 0.55f * dt) % 1000f
                }
                last = t
            }
        }
    }

    // Built once and shared by both fans and all seven blade copies.
    val blade = remember { bladePath() }

    Canvas(modifier) {
        // Only the width sets the scale; the housing reaches y = 187 design units, so the canvas
        // needs about 187/304 of its width in height.
        val s = size.width / 304f
        withTransform({ scale(s, s, Offset.Zero) }) {
            // Normalised speed, 1 at the stage-2 target; it is clamped before it becomes wind
            // strength.
            val sp = omega.floatValue / 2.1f
            // Housing
            drawRoundRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFF1B2228), Color(0xFF0B0F12)),
                    startY = 3f, endY = 187f,
                ),
                topLeft = Offset(1f, 3f), size = Size(302f, 184f), cornerRadius = CornerRadius(22f),
            )
            // Rim stroke over the same rounded rect as the gradient fill.
            drawRoundRect(
                color = Color(0xFF262E35), topLeft = Offset(1f, 3f), size = Size(302f, 184f),
                cornerRadius = CornerRadius(22f), style = Stroke(width = 1.5f),
            )
            drawLine(Color(0xFF20272D), Offset(14f, 18f), Offset(290f, 18f), strokeWidth = 1f)
            drawLine(Color(0xFF20272D), Offset(14f, 172f), Offset(290f, 172f), strokeWidth = 1f)

            // At the stage-1 steady speed this is 0.85 × 1.3 / 2.1 ≈ 0.53.
            val blurAlpha = (0.85f * (omega.floatValue / 2.1f)).coerceIn(0f, 0.85f)
            // big fan: cx92 cy95, radius 85, rotor scale 0.84.
            drawFan(blade, Offset(92f, 95f), 85f, 0.84f, angleBig.floatValue, blurAlpha, 7.5f, 22f, 0.9f, sp.coerceIn(0f, 1f), flow.floatValue)
            // small fan: cx239 cy108, radius 59, rotor scale 0.58.
            drawFan(blade, Offset(239f, 108f), 59f, 0.58f, angleSmall.floatValue, blurAlpha, 6f, 16f, 1.3f, sp.coerceIn(0f, 1f), flow.floatValue * 1.2f)
        }
    }
}

/**
 * The blade tip reaches about x = 97.5, so rotorScale keeps the rotor inside the cavity: 97.5 ×
 * 0.84 ≈ 81.9 < 85, and 97.5 × 0.58 ≈ 56.6 < 59.
 */
private fun DrawScope.drawFan(
    blade: Path,
    c: Offset,
    cavity: Float,
    rotorScale: Float,
    angle: Float,
    blurAlpha: Float,
    strutWidth: Float,
    hubRadius: Float,
    bladeStroke: Float,
    wind: Float,
    flow: Float,
) {
    // Cavity.
    drawCircle(Color(0xFF020304), cavity, c)
    // Rim ring drawn over the dark cavity fill.
    drawCircle(Color(0xFF2C353C), cavity, c, style = Stroke(width = 2.5f))

    // Rotor: seven blades (rotating, scaled, pivot centre).
    translate(c.x, c.y) {
        // Transforms nest as translate to the centre, spin by angle, uniform scale, then per-blade
        // offset, so all seven blades pivot about c.
        withTransform({ rotate(angle, Offset.Zero) }) {
            withTransform({ scale(rotorScale, rotorScale, Offset.Zero) }) {
                // Copies are spaced 360/7 ≈ 51.4° apart.
                repeat(7) { i ->
                    withTransform({ rotate(i * 360f / 7f, Offset.Zero) }) {
                        // bladeBrush coordinates are in blade units, so the gradient turns with
                        // each blade.
                        drawPath(blade, bladeBrush)
                        // The stroke width is scaled too: 0.9 × 0.84 and 1.3 × 0.58 both come to
                        // about 0.75 design units, so both fans show the same outline weight.
                        drawPath(blade, Color(0xFF4A5661), style = Stroke(width = bladeStroke))
                    }
                }
            }
        }
    }

    // Motion blur (disc with radial fade), when spinning fast.
    if (blurAlpha > 0.01f) {
        // Drawn after the rotor so it veils the blades; alpha scales every gradient stop.
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0.25f to Color(0x0096AAB9),
                    0.6f to Color(0x3896AAB9),
                    1.0f to Color(0x0D96AAB9),
                ),
                center = c, radius = cavity - 4f,
            ),
            radius = cavity - 4f, center = c, alpha = blurAlpha,
        )
    }
    // Airflow / vortex particles (drawn over the blades).
    if (wind > 0.02f) drawWind(c, cavity, wind, flow, angle)

    // Hub struts: three spokes from rim to the hub.
    for (deg in listOf(-90f, 30f, 150f)) {
        // -90°, 30° and 150° are 120° apart; with y pointing down, -90° is straight up.
        val rad = Math.toRadians(deg.toDouble())
        val ux = cos(rad).toFloat(); val uy = sin(rad).toFloat()
        // Starts 2 units inside the hub radius so the hub drawn later covers the strut end.
        val p1 = Offset(c.x + ux * (hubRadius - 2f), c.y + uy * (hubRadius - 2f))
        val p2 = Offset(c.x + ux * (cavity - 2f), c.y + uy * (cavity - 2f))
        drawLine(Color(0xFF161C21), p1, p2, strokeWidth = strutWidth, cap = StrokeCap.Round)
        // The perpendicular (−uy, ux) shifts a 1 px highlight 1.2 units to one side of each strut;
        // for the upward strut it lies 1.2 units to the right.
        val off = Offset(-uy * 1.2f, ux * 1.2f)
        drawLine(Color(0xFF303A42), p1 + off, p2 + off, strokeWidth = 1f)
    }

    // Hub.
    drawCircle(
        brush = Brush.radialGradient(
            colorStops = arrayOf(
                0.0f to Color(0xFF9AA6B0),
                0.45f to Color(0xFF3D464E),
                1.0f to Color(0xFF14191D),
            ),
            center = Offset(c.x - 0.2f * hubRadius, c.y - 0.3f * hubRadius),
            radius = hubRadius * 1.4f,
        ),
        radius = hubRadius, center = c,
    )
    // Dark outline separating the hub from the struts.
    drawCircle(Color(0xFF0C1013), hubRadius, c, style = Stroke(width = 2f))
    // Central set-screw + cap.
    drawCircle(Color(0xFF11161A), hubRadius * 0.42f, c)
    // The set-screw is 0.42 × hub radius; for the big fan that is 22 × 0.42 ≈ 9.2 units.
    drawCircle(Color(0xFF56626C), hubRadius * 0.42f, c, style = Stroke(width = 1.3f))
    // Cap of 0.14 × hub radius, about 3.1 units on the big fan.
    drawCircle(Color(0xFF8F9BA5), hubRadius * 0.14f, c)
}

// Swirling vortex + radial airflow around the rotor.
private fun DrawScope.drawWind(c: Offset, cavity: Float, wind: Float, flow: Float, angle: Float) {
    // Soft ring glow near the rim, stronger with more wind.
    drawCircle(
        brush = Brush.radialGradient(
            colorStops = arrayOf(
                0.0f to Color(0x004FD8FF), 0.55f to Color(0x004FD8FF),
                0.85f to Palette.cyan.copy(alpha = 0.22f * wind), 1.0f to Color(0x004FD8FF),
            ),
            center = c, radius = cavity + 6f,
        ),
        radius = cavity + 6f, center = c,
    )
    // Particle count; each particle's phase depends only on flow and its index, so nothing is
    // stored between frames.
    val n = 22
    for (i in 0 until n) {
        // Phase in [0,1), shifted per particle by the golden ratio.
        val u = ((2.2f * flow + i * 0.6180339f) % 1f + 1f) % 1f
        // The radius grows from 0.32 to 1.10 × cavity as u rises, passing the rim once u > 0.872.
        val r = (0.32f + 0.78f * u) * cavity
        // Spacing of 137.5° per index spreads the particles evenly; they drift at 35% of rotor
        // speed and curl 1.6 rad outward over their life.
        val base = Math.toRadians(i * 137.5 + angle * 0.35).toFloat() + 1.6f * u
        // The arc spans 0.22 to 0.47 rad, longer in stronger wind.
        val arc = 0.22f + 0.25f * wind
        // Brightness falls to zero as u nears 1, so a particle fades out before it wraps back to
        // the inner radius, and it is dimmed to 60% beyond the rim.
        val baseA = (0.15f + 0.65f * wind) * (1f - u) * if (r > cavity) 0.6f else 1f
        val tinted = Color(0xFFBFF3FF)
        // Draw arc as short segments with rising alpha.
        val steps = 6
        var prev = Offset(c.x + cos(base) * r, c.y + sin(base) * r)
        // Each of the six steps advances arc/6 in angle and 1 unit in radius, tracing a short
        // outward spiral.
        for (s in 1..steps) {
            val t = s / steps.toFloat()
            val a = base + s * arc / steps
            val rr = r + s * 6f / steps
            val p = Offset(c.x + cos(a) * rr, c.y + sin(a) * rr)
            // Alpha rises from baseA/6 to baseA along the arc, so the head is brightest; with wind
            // 1 and u 0 the head reaches alpha 0.8.
            drawLine(tinted.copy(alpha = baseA * t), prev, p, strokeWidth = 1.3f + 1.2f * wind, cap = StrokeCap.Round)
            prev = p
        }
    }
}
