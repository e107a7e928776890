package de.weldavio.u515.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import kotlin.math.PI
import kotlin.math.sin

/**
 * Fixed cockpit environment: still background, subtle baked diagonal grid, slow vector
 * glow from the side displays and below the bottom row, top edge line, vignette.
 *
 * [mode] drives a blended warning treatment (0 normal, 1 alarm, 2 fault): the side and floor
 * glows shift from blue to orange for alarms and to red for faults, grow slightly stronger,
 * and the breathing of the glow gets faster. The mode target is smoothed so entering or
 * leaving warning state is never a hard cut.
 */
@Composable
fun CockpitBackground(mode: Int) {
    // Any mode other than 1 or 2 gives both targets 0, so it renders as normal.
    val warnMix = rememberSmoothed(if (mode == 1) 1f else 0f, 0.45f)
    val faultMix = rememberSmoothed(if (mode == 2) 1f else 0f, 0.45f)
    val t = rememberFrameSeconds()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // No keys, so the grid lambda is built once and never depends on mode or time.
        val drawStatic = remember<DrawScope.() -> Unit> {
            {
                // base
                drawRect(color = Palette.bg)
                // All drawing uses a 1280x800 design space scaled uniformly by width; height
                // follows the same factor.
                val s = size.width / 1280f
                withTransform({ scale(s, s, pivot = Offset.Zero) }) {
                    // diagonal grid, static so it anchors the space
                    var x = -820f
                    // Starting at -820 lets diagonals that begin left of the canvas still cross
                    // it; each step draws a crossing pair 7 units apart.
                    while (x < 1300f) {
                        drawLine(Color(0x06FFFFFF), Offset(x, 0f), Offset(x + 800f, 800f), 2f)
                        drawLine(Color(0x59000000), Offset(x + 800f, 0f), Offset(x, 800f), 2f)
                        x += 7f
                    }
                }
            }
        }
        // Its own graphics layer keeps the per-frame glow redraws from re-recording the dense
        // grid.
        Canvas(Modifier.fillMaxSize().graphicsLayer(), onDraw = drawStatic)

        // The holders, not their values, are the keys; values are read at draw time, so the lambda
        // is not rebuilt each frame.
        val drawGlow = remember<DrawScope.() -> Unit>(warnMix, faultMix, t) {
            {
                // glow colours: blue in normal operation, orange on alarm, red on fault
                val wm = warnMix.value
                val fm = faultMix.value
                // Outer lerp lets fault colour override the alarm colour as fm rises.
                val side = lerp(lerp(Color(0xFF2882FF), Color(0xFFFF8C1E), wm), Color(0xFFFF2828), fm)
                val low = lerp(lerp(Palette.cyan, Color(0xFFFFAA3C), wm), Color(0xFFFF3C3C), fm)
                // static-ish but alive: breath period shortens in warning
                val breathT = t.value * 2f * PI.toFloat()
                // Periods are 7s normal, 4s alarm, 1.6s fault; the floor keeps the sine divisor
                // positive if both mixes overlap.
                val period = (7f - 3f * wm - 5.4f * fm).coerceAtLeast(1.2f)
                val breathA = 0.85f + 0.15f * sin(breathT / period)
                // 0.2 normal, 0.22 alarm, 0.26 fault, then scaled by breathing between 0.85 and 1.
                val baseWarmA = 0.2f + 0.02f * wm + 0.06f * fm
                val baseFloorA = 0.1f + 0.02f * wm + 0.04f * fm
                val warmA = baseWarmA * breathA
                val floorA = baseFloorA * breathA
                val s = size.width / 1280f
                withTransform({ scale(s, s, pivot = Offset.Zero) }) {
                    // side display vector glows
                    listOf(242f, 1038f).forEach { cx ->
                        drawCircle(
                            brush = Brush.radialGradient(
                                listOf(side.copy(alpha = warmA), Color.Transparent),
                                center = Offset(cx, 294f), radius = 360f,
                            ),
                            radius = 360f, center = Offset(cx, 294f),
                        )
                    }
                    // flattened floor glow under the bottom row
                    withTransform({ scale(1f, 0.37142858f, pivot = Offset(640f, 820f)) }) {
                        // The 0.3714 y-scale flattens the 700 radius to about 260 around the same
                        // centre.
                        drawCircle(
                            brush = Brush.radialGradient(
                                listOf(low.copy(alpha = floorA), Color.Transparent),
                                center = Offset(640f, 820f), radius = 700f,
                            ),
                            radius = 700f, center = Offset(640f, 820f),
                        )
                    }
                    // top edge line
                    drawRect(
                        brush = Brush.horizontalGradient(
                            listOf(Color.Transparent, low.copy(alpha = 0.7f), Color.Transparent),
                        ),
                        topLeft = Offset.Zero, size = Size(1280f, 2f),
                    )
                    // vignette
                    drawRect(
                        brush = Brush.radialGradient(
                            0.55f to Color.Transparent, 1f to Color(0xC0000000),
                            center = Offset(640f, 360f), radius = 780f,
                        ),
                        size = Size(1280f, 800f),
                    )
                }
            }
        }
        Canvas(Modifier.fillMaxSize().graphicsLayer(), onDraw = drawGlow)
    }
}
