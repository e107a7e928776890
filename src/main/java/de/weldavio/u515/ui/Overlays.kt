/*
 * Draws the app's modal layers in Compose: a timed startup splash, a coolant temperature warning,
 * a notice dialog with an optional action button, and a full-screen frame with a header and close
 * button. Each modal fills the screen with a dimmed or opaque backdrop and uses blockTouches, so
 * presses never reach widgets underneath. Animation comes from two clocks. rememberFrameSeconds
 * supplies a running time t for sine pulses. The splash also drives a 0→1 Animatable, and smooth
 * maps its value into separate fade and grow windows for each element. The alert and notice
 * overlays render only while their model is non-null, so whoever clears that model decides when
 * they close.
 */
package de.weldavio.u515.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import de.weldavio.u515.CoolantAlert
import de.weldavio.u515.Notice
import de.weldavio.u515.NoticeAction
import de.weldavio.u515.audio.Tones
import kotlin.math.sin

/**
 * Smoothstep maps x across the window [a, b] to 0..1, with zero slope at both ends and clamping
 * outside the window. For a=0.2, b=0.6, x=0.4: t=0.5, giving 0.5*0.5*(3-1)=0.5, while x=0.1 gives
 * 0. It requires a != b, and every caller passes a < b.
 */
private fun smooth(a: Float, b: Float, x: Float): Float {
    val t = ((x - a) / (b - a)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

/** Swallows all touches so widgets behind a modal can't be pressed. */
@Composable
fun Modifier.blockTouches(): Modifier {
    // The interaction source is remembered so it survives recomposition. With indication = null
    // and an empty onClick, taps are consumed with no ripple and no effect.
    val s = remember { MutableInteractionSource() }
    return clickable(interactionSource = s, indication = null, onClick = {})
}

// ---------- startup splash ----------

/** Boot splash: deep-black screen, the wordmark in spaced-out tracking, a slow cyan tracer
 *  sweeping under it, then a fade. Runs for 2.7s each time [token] changes to a non-zero value;
 *  renders nothing while not running. */
@Composable
fun SplashOverlay(token: Int) {
    // show gates the whole composable and is only set inside the effect, so the splash is visible
    // only while a run is in progress.
    var show by remember { mutableStateOf(false) }
    // One linear 0→1 progress clock; both the sweep and the exit-fade derive from it so they
    // stay phase-locked.
    val prog = remember { Animatable(0f) }
    // Keyed on token, so a new token cancels any running sequence and restarts it from the top.
    // Token 0 does nothing, which keeps the splash off at first composition.
    LaunchedEffect(token) {
        if (token == 0) return@LaunchedEffect
        show = true
        Tones.play(Tones.Kind.Startup)
        // snapTo resets the clock, so a replay starts from 0 rather than from the previous run's
        // final value of 1.
        prog.snapTo(0f)
        // Suspends for 2700 ms while p rises linearly, so p=0.5 is reached 1.35 s in.
        prog.animateTo(1f, tween(2700, easing = LinearEasing))
        show = false                      // unmount even if fully transparent
    }
    if (!show) return

    // Frame seconds drive only the glow's pulse; the timing of the sequence comes entirely from p.
    val t by rememberFrameSeconds()
    val p = prog.value                                // linear
    // fade stays at 1 until p=0.82 (about 2.2 s), then eases to 0 at p=1. At p=0.91 smooth returns
    // 0.5, so alpha is 0.5.
    val fade = 1f - smooth(0.82f, 1f, p)              // hold, then a soft ease-out at the end

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = fade }
            .background(Color(0xFF020304))
            .blockTouches(),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // Faint cyan under-glow that eases in behind the title.
            val glow = smooth(0.05f, 0.4f, p) * (0.7f + 0.3f * (0.5f + 0.5f * sin(t * 3f)))
            // The gradient and the circle share one radius, so the gradient reaches transparent
            // exactly at the circle's edge.
            drawCircle(Brush.radialGradient(listOf(Palette.cyan.copy(alpha = 0.16f * glow), Color.Transparent),
                center = Offset(cx, cy), radius = size.minDimension * 0.55f), radius = size.minDimension * 0.55f, center = Offset(cx, cy))
            // The tracer: starts from the centre and grows out to a faint rule, right under the title.
            val grow = smooth(0.20f, 0.60f, p)
            // halfW is zero until p=0.20 and reaches 22% of the width by p=0.60, so the finished
            // rule spans 44% of the screen.
            val halfW = size.width * 0.22f * grow
            // 62 dp below centre places the rule under the title text in the centred column.
            val lineY = cy + 62.dp.toPx()
            drawLine(Brush.horizontalGradient(listOf(Color.Transparent, Palette.cyan, Color.Transparent),
                startX = cx - halfW, endX = cx + halfW), Offset(cx - halfW, lineY), Offset(cx + halfW, lineY), strokeWidth = 2.dp.toPx())
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                buildAnnotatedString { append("Kel"); withStyle(SpanStyle(color = Palette.cyan)) { append("v") }; append("ar") },
                // Letter-spaced title that eases in.
                style = saira(84f, 600, Color.White, spacingEm = 0.04f),
                modifier = Modifier.graphicsLayer {
                    alpha = smooth(0.04f, 0.30f, p)
                    val s = 0.92f + 0.08f * smooth(0.04f, 0.45f, p)   // settles from 0.92 → 1.0
                    scaleX = s; scaleY = s
                },
            )
            Spacer(Modifier.height(34.dp))
            Text("U-515 COCKPIT",
                style = saira(16f, 500, Palette.soft, spacingEm = 0.6f),
                modifier = Modifier.graphicsLayer { alpha = smooth(0.35f, 0.55f, p) })
            Spacer(Modifier.height(10.dp))
            Text("www.kelvar.example",
                style = inter(12f, 400, Palette.dim, spacingEm = 0.2f),
                modifier = Modifier.graphicsLayer { alpha = smooth(0.45f, 0.65f, p) })
        }
    }
}

// ---------- coolant alert ----------

/** Full-screen coolant over-temperature warning, shown whenever [alert] is non-null. Warning: amber.
 *  Critical (level ≥ 2): red + faster-blinking border. Tapping OK calls [onDismiss]. */
@Composable
fun CoolantAlertOverlay(alert: CoolantAlert?, onDismiss: () -> Unit) {
    // Returning before anything else is composed means the frame clock and the backdrop exist only
    // while an alert is set.
    if (alert == null) return
    val t by rememberFrameSeconds()
    // Any level of 2 or more counts as critical. Lower levels, including 0 or negative values, get
    // the amber look.
    val critical = alert.level >= 2
    val accent = if (critical) Color(0xFFFF4D4D) else Palette.amber
    // Border alpha swings between 0.55 and 1.0, because the inner term runs 0..1 and is scaled by
    // 0.45. At 9 rad/s the critical pulse repeats about every 0.7 s, versus about every 1.6 s at 4
    // rad/s.
    val blink = 0.55f + 0.45f * (0.5f + 0.5f * sin(t * if (critical) 9f else 4f))
    // The 0x99 alpha dims the screen to about 60%. blockTouches stops taps reaching the screen
    // behind, while the OK box below keeps its own clickable.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).blockTouches(), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .width(660.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Brush.verticalGradient(listOf(Color(0xF2140A0A), Color(0xF2080606))))
                .border(2.dp, accent.copy(alpha = blink), RoundedCornerShape(28.dp))
                .padding(horizontal = 40.dp, vertical = 34.dp),
        ) {
            Text(
                if (critical) "ENGINE OVERHEATING" else "ENGINE HOT",
                style = saira(40f, 600, accent, spacingEm = 0.08f),
            )
            Spacer(Modifier.height(8.dp))
            // toInt truncates toward zero, so 104.9 °C is shown as 104.
            Text("${alert.coolantC.toInt()} °C", style = saira(96f, 200, Color.White))
            Spacer(Modifier.height(6.dp))
            Text(
                if (critical) "Stop safely as soon as possible and switch the engine off."
                else "Coolant temperature is high. Drive gently and watch the gauge.",
                style = inter(16f, 500, Palette.soft),
            )
            Spacer(Modifier.height(26.dp))
            Box(
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(accent.copy(alpha = 0.18f))
                    .border(1.dp, accent, RoundedCornerShape(14.dp))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 46.dp, vertical = 14.dp),
            ) { Text("OK", style = saira(20f, 600, Color.White, spacingEm = 0.2f)) }
        }
    }
}

// ---------- notice overlay ----------

@Composable
fun NoticeOverlay(
    notice: Notice?,
    onDismiss: () -> Unit,
    onAction: (NoticeAction) -> Unit,
) {
    // A null notice composes nothing, so no frame clock runs while no notice is shown.
    if (notice == null) return
    val t by rememberFrameSeconds()
    // The level picks the accent colour: 2 or above is red, exactly 1 is amber, and anything else,
    // such as 0 or negative, is cyan.
    val body = when {
        notice.level >= 2 -> Palette.red
        notice.level == 1 -> Palette.amber
        else -> Palette.cyan
    }
    // soft pulsing border
    val pulse = 0.55f + 0.25f * sin(t * 1.6f)
    Box(Modifier.fillMaxSize().background(Color(0x80000000)).blockTouches(), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .width(640.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Brush.verticalGradient(listOf(Color(0xF2111518), Color(0xF2080A0C))))
                .border(1.5.dp, body.copy(alpha = pulse), RoundedCornerShape(28.dp))
                .padding(horizontal = 40.dp, vertical = 32.dp),
        ) {
            Box(
                Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(27.dp))
                    .background(body.copy(alpha = 0.14f))
                    .border(1.5.dp, body.copy(alpha = 0.8f), RoundedCornerShape(27.dp)),
                contentAlignment = Alignment.Center,
            ) { Text("!", style = saira(28f, 600, body)) }
            Spacer(Modifier.height(16.dp))
            Text(notice.title, style = saira(30f, 600, body, spacingEm = 0.08f))
            Spacer(Modifier.height(12.dp))
            Text(notice.message, style = inter(17f, 400, Palette.soft).copy(textAlign = TextAlign.Center), modifier = Modifier)
            Spacer(Modifier.height(26.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Any action button is placed left of the dismiss button and passes notice.action
                // back unchanged, so onAction must tell the cases apart. NoticeAction.None leaves
                // only the dismiss button.
                when (notice.action) {
                    NoticeAction.OpenScan -> {
                        OverlayButton("SCAN", Palette.cyan, filled = true) { onAction(notice.action) }
                    }
                    NoticeAction.OilLevelChecked -> {
                        OverlayButton("CHECKED", Palette.green, filled = true) { onAction(notice.action) }
                    }
                    NoticeAction.OpenOil -> {
                        OverlayButton("OIL SERVICE", Palette.cyan, filled = true) { onAction(notice.action) }
                    }
                    NoticeAction.None -> {}
                }
                // For OilLevelChecked the dismiss button reads LATER, paired with the filled
                // CHECKED button. The dismiss button takes the level colour, not the action
                // colour.
                OverlayButton(if (notice.action == NoticeAction.OilLevelChecked) "LATER" else "OK", body, onClick = onDismiss)
            }
        }
    }
}

/**
 * A bordered pill button. Fill alpha depends on filled and enabled: filled is 0.9 when enabled and
 * 0.25 when disabled; outlined is 0.12 and 0.04. Filled buttons use dark text against the solid
 * fill. A disabled button ignores taps through clickable(enabled).
 */
@Composable
fun OverlayButton(
    text: String, color: Color, modifier: Modifier = Modifier, enabled: Boolean = true,
    filled: Boolean = false, onClick: () -> Unit
) {
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(color.copy(alpha = if (filled) if (enabled) 0.9f else 0.25f else if (enabled) 0.12f else 0.04f))
            .border(1.dp, color.copy(alpha = if (enabled) 0.9f else 0.25f), RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 26.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = saira(16f, 600, if (filled) Color(0xFF041014) else if (enabled) Color.White else Palette.dim, spacingEm = 0.16f),
        )
    }
}

// ---------- generic full-screen overlay frame ----------

@Composable
fun OverlayFrame(title: String, subtitle: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // The 0xF2 backdrop is about 95% opaque and hides the screen behind. blockTouches makes the
    // frame itself catch stray taps, while the close button and the content keep their own
    // handlers.
    Box(Modifier.fillMaxSize().background(Color(0xF2040608)).blockTouches(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 28.dp)) {
            // Header: title + subtitle, close button pinned top-right.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Column {
                    Text(title, style = saira(26f, 600, Color.White, spacingEm = 0.18f))
                    Text(subtitle, style = inter(13f, 400, Palette.muted))
                }
                // 24 dp corners on a 48 dp box make the close button a circle. Aligning it TopEnd
                // in the shared Box pins it to the right edge of the header row.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color(0x14FFFFFF))
                        .clickable { onClose() },
                    contentAlignment = Alignment.Center,
                ) { Text("✕", style = inter(18f, 600, Color.White)) }
            }
            Spacer(Modifier.height(18.dp))
            // Content sits below the header in a plain Column with no scrolling or weight, so it
            // must fit itself into the remaining space.
            content()
        }
    }
}
