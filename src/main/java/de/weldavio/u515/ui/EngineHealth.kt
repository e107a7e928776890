/*
 * Renders an engine-health dashboard card in Compose: a verdict pill, an animated four-cylinder
 * engine, fuel trim bars, a lambda sparkline and an ignition timing tile, all driven by one
 * VehicleState. EngineHealthCard samples lambda every 250 ms into a rolling list that LambdaLine
 * plots. EngineAnimation advances a single crank angle each frame toward a speed derived from rpm.
 * It hands that angle to drawEngine, which derives every piston position, valve lift, gas colour
 * and spark from it. The top-level geometry constants and brushes are laid out in a 284x142
 * logical coordinate space that both the animation scaling and the drawing code assume.
 */
package de.weldavio.u515.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import de.weldavio.u515.data.ConnectionState
import de.weldavio.u515.data.VehicleState
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay

/**
 * Checks run in priority order, so a lost connection hides everything else and the MIL beats
 * fuel-trim problems. Only Live and Demo count as receiving data. Missing trims never produce a
 * warning, so both null yields HEALTHY.
 */
private fun verdict(s: VehicleState): Verdict {
    val live = s.connection == ConnectionState.Live || s.connection == ConnectionState.Demo
    if (!live) return Verdict("NO DATA", Palette.muted, Color(0x0FFFFFFF))
    if (!s.engineOn) return Verdict("ENGINE OFF", Color(0xFF8A98A3), Color(0x0FFFFFFF))
    if (s.milOn) return Verdict("CHECK ENGINE", Palette.red, Color(0x24FF6B6B))
    val stft = s.stftPct; val ltft = s.ltftPct
    // Long-term trim alone past ±15% is enough to flag, for example -16 gives CHECK.
    if (ltft != null && abs(ltft) > 15f) return Verdict("CHECK", Palette.amber, Color(0x24FFC35A))
    // The combined trim is checked only when both values exist and catches pairs that each look
    // fine; stft 9 with ltft 12 sums to 21 and flags.
    if (stft != null && ltft != null && abs(stft + ltft) > 20f) return Verdict("CHECK", Palette.amber, Color(0x24FFC35A))
    return Verdict("HEALTHY", Palette.green, Color(0x1A5FF2B8))
}

/**
 * Bounds are inclusive on the lower band, so 10.0 is green, 10.1 amber, 20.0 amber and -20.5 red;
 * the same ±10 boundary matches the green band drawn in TrimRow.
 */
private fun trimColor(v: Float): Color = when {
    abs(v) <= 10f -> Palette.green
    abs(v) <= 20f -> Palette.amber
    else -> Palette.red
}

@Composable
fun EngineHealthCard(state: VehicleState, modifier: Modifier) {
    // The sampling loop is launched once with a Unit key, so it reads state through this wrapper
    // to see each new value without being restarted.
    val latest by rememberUpdatedState(state)
    // The history outlives recompositions and is a snapshot list, so each add or remove redraws
    // LambdaLine.
    val lambdaHistory = remember { mutableStateListOf<Float>() }
    LaunchedEffect(Unit) {
        while (true) {
            latest.lambda?.let {
                lambdaHistory.add(it)
                // Capping at 40 samples taken 250 ms apart keeps roughly the last 10 seconds; a
                // null lambda adds nothing rather than a gap, so readings around a dropout join
                // up.
                if (lambdaHistory.size > 40) lambdaHistory.removeAt(0)
            }
            delay(250)
        }
    }

    // Recomputed on every recomposition, so the pill follows the latest state directly.
    val v = verdict(state)
    CockpitCard(modifier, padding = PaddingValues(horizontal = 16.dp, vertical = 18.dp)) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth().height(26.dp).padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("ENGINE HEALTH", style = headerStyle)
            Pill(v.text, v.color, v.background)
        }
        Spacer(Modifier.height(10.dp))

        // Animated engine — drawn in its logical 284x142 coordinates, scaled uniformly.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(172.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Brush.radialGradient(
                    listOf(Color(0x14FF9A3C), Color.Transparent), Offset(90f, 60f), 420f))
                .background(Color(0x06FFFFFF))
                .border(1.dp, Color(0x0DFFFFFF), RoundedCornerShape(16.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // The Spacer below takes whatever height is left in the 172 dp box, pinning the badge
            // row to the bottom edge.
            EngineAnimation(state.rpm, state.engineOn, Modifier.fillMaxWidth().height(126.dp))
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                // Loop-state badge
                val (loopText, loopColor) = when {
                    !state.engineOn -> "ENGINE OFF" to Palette.dim
                    state.closedLoop == true -> "CLOSED LOOP" to Palette.cyan
                    state.closedLoop == false -> "OPEN LOOP" to Palette.amber
                    else -> "LOOP —" to Palette.dim
                }
                Box(
                    Modifier.border(1.dp, loopColor.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    contentAlignment = Alignment.TopStart,
                ) { Text(loopText, style = saira(10f, 600, loopColor, 0.12f)) }
                Spacer(Modifier.weight(1f))
                // Static text that matches the order encoded in the FIRE offsets used by the
                // animation.
                Text("firing 1-3-4-2 · ", style = inter(10f, 400, Palette.muted))
                Text(state.rpm?.let { formatRpm(it) } ?: "—", style = saira(14f, 500, Palette.text))
                Text(" rpm", style = inter(10f, 400, Palette.muted))
            }
        }
        Spacer(Modifier.height(12.dp))

        // Fuel trim bar
        Text("FUEL TRIM", modifier = Modifier.padding(horizontal = 4.dp), style = labelStyle)
        Spacer(Modifier.height(4.dp))
        TrimRow("Short", state.stftPct)
        TrimRow("Long", state.ltftPct)

        Spacer(Modifier.height(10.dp))

        // Lambda + ignition
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SmallTile("LAMBDA", Modifier.weight(1.15f)) {
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                    // Locale.US keeps a dot as the decimal separator whatever the device locale.
                    Text(state.lambda?.let { String.format(Locale.US, "%.2f", it) } ?: "—", style = saira(22f, 300))
                    Spacer(Modifier.width(3.dp))
                    Text("λ", modifier = Modifier.padding(bottom = 3.dp), style = inter(12f, 400))
                    Spacer(Modifier.weight(1f))
                    LambdaLine(lambdaHistory, Modifier.size(60.dp, 26.dp).padding(bottom = 3.dp))
                }
                // Null is checked first, so the later comparisons read only non-null values. Open
                // loop is reported before the ±3% rich/lean thresholds are checked.
                val hint = when {
                    state.lambda == null -> "no reading"
                    state.closedLoop == false -> "open loop"
                    state.lambda < 0.97f -> "rich mixture"
                    state.lambda > 1.03f -> "lean mixture"
                    else -> "balanced"
                }
                Text(hint, style = inter(11f, 400))
            }
            SmallTile("IGNITION", Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                    Text(state.timingDeg?.let { String.format(Locale.US, "%.1f", it) } ?: "—", style = saira(22f, 300))
                    Spacer(Modifier.width(2.dp))
                    Text("°", modifier = Modifier.padding(bottom = 3.dp), style = inter(12f, 400))
                }
                Text("before top dead centre", maxLines = 1, style = inter(11f, 400))
            }
        }
    }
}

/**
 * SpaceBetween puts the label at the top and pushes the last content child to the bottom of the
 * tile.
 */
@Composable
private fun SmallTile(label: String, modifier: Modifier, content: @Composable () -> Unit) {
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0x47000000))
            .border(1.dp, Color(0x0DFFFFFF), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, style = labelStyle)
        content()
    }
}

@Composable
private fun TrimRow(name: String, value: Float?) {
    // Null is fed in as 0 so the smoother always has a number; the bar itself is hidden for null
    // by the check on the raw value further down.
    val shown by rememberSmoothed(value ?: 0f, 0.4f)
    val track = Color(0x0DFFFFFF)
    val ok = Color(0x125FF2B8)
    Row(
        modifier = Modifier.fillMaxWidth().height(24.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        Text(name, modifier = Modifier.width(44.dp), style = inter(12f, 400, Palette.soft))
        // The bar spans ±25% across its full width, so each side of centre covers 25 points.
        Canvas(Modifier.weight(1f).height(10.dp)) {
            val cy = size.height / 2f
            val range = 25f
            val cx = size.width / 2f
            // The green band starts at 0.5 − 0.2 of the width and is 0.4 wide, which is ±10% in
            // trim units and matches trimColor's green range.
            drawRoundRect(track, cornerRadius = CornerRadius(cy))
            // ok band
            drawRect(ok, topLeft = Offset(size.width * (0.5f - 10f / 2f / range), 0f),
                size = Size(size.width * (10f / range), size.height))
            // Center line
            drawLine(Color(0x59FFFFFF), start = Offset(size.width / 2f, -3f),
                end = Offset(size.width / 2f, size.height + 3f), strokeWidth = 1.2f)
            // The raw value decides visibility, so the bar appears or vanishes at once while its
            // length still eases.
            if (value != null) {
                val vv = shown.coerceIn(-range, range)
                // Worked example: width 200 and +12.5% give ex = 100 + 100 × 0.5 = 150, a bar from
                // x 100 to 150.
                val ex = cx + (size.width / 2f) * (vv / range)
                val c = trimColor(vv)
                // The minimum width of 4 px keeps a near-zero trim visible as a small mark at the
                // centre line.
                val left = min(ex, cx); val w = abs(ex - cx).coerceAtLeast(4f)
                drawRoundRect(c.copy(alpha = 0.35f), topLeft = Offset(left - 1f, 0.15f * size.height),
                    size = Size(w + 2f, size.height * 0.7f), cornerRadius = CornerRadius(cy))
                drawRoundRect(c, topLeft = Offset(left, cy * 0.5f), size = Size(w, size.height * 0.5f),
                    cornerRadius = CornerRadius(cy))
            }
        }
        // %+ forces a sign and the ASCII hyphen is swapped for the typographic minus sign.
        val text = value?.let { String.format(Locale.US, "%+.1f", it).replace('-', '−') } ?: "—"
        Text(text, modifier = Modifier.width(52.dp).padding(start = 8.dp),
            style = saira(15f, 400, if (value == null) Palette.dim else Palette.text))
        Text("%", style = inter(10f, 400))
    }
}

@Composable
private fun LambdaLine(values: List<Float>, modifier: Modifier) {
    Canvas(modifier) {
        val mid = size.height / 2f
        // dashed stoichiometric line
        drawLine(Color(0x26FFFFFF), Offset(0f, mid), Offset(size.width, mid),
            strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 4f)))
        // With fewer than two samples no line can be formed, so only the dashed reference is
        // drawn.
        if (values.size < 2) return@Canvas
        val path = Path()
        values.forEachIndexed { i, lam ->
            val x = size.width * i / (values.size - 1)
            // Lambda ±0.1 maps to the half-height minus a 2 px margin, and rich values plot above
            // the midline; with height 26 and lambda 0.95 the offset is −0.5 × 11, giving y 7.5.
            val y = mid + ((lam - 1f) / 0.1f) * (size.height / 2f - 2f)
            // Values beyond ±0.1 are clamped to 1 px inside the canvas instead of leaving it.
            val yc = y.coerceIn(1f, size.height - 1f)
            if (i == 0) path.moveTo(x, yc) else path.lineTo(x, yc)
        }
        // The wide translucent stroke under the thin one gives the line a glow.
        drawPath(path, Palette.cyan.copy(alpha = 0.35f), style = Stroke(4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawPath(path, Palette.cyan, style = Stroke(1.6f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

// One four-stroke cycle is 2 crank revolutions (720°).

private val CRANK_R = 13f
/**
 * Crank centre height, crank radius and rod length together set piston travel between y 53 at top
 * dead centre and y 79 at bottom dead centre.
 */
private val CRANK_Y = 106f
private val ROD = 40f
private val CYL_X = floatArrayOf(38f, 100f, 164f, 226f)
/**
 * Cylinders 1 and 4 share a throw and 2 and 3 sit opposite, so pistons move in pairs.
 */
private val THROW = floatArrayOf(0f, 180f, 180f, 0f)        // crank throw offsets
/**
 * Subtracting these from the crank angle gives each cylinder its own cycle position, with 0 at its
 * firing point.
 */
private val FIRE = floatArrayOf(0f, 540f, 180f, 360f)        // firing 1-3-4-2, 180° apart

/**
 * The gradient ranges match the head rectangle (y −2 to 24) and block rectangle (y 24 to 90) drawn
 * in drawEngine.
 */
private val headBrush = Brush.verticalGradient(listOf(Color(0xFF3A4650), Color(0xFF161C21)), -2f, 24f)
private val blockBrush = Brush.verticalGradient(listOf(Color(0xFF252E36), Color(0xFF0B0F12)), 24f, 90f)
private val crankcase = Path().apply {
    moveTo(12f, 90f); lineTo(254f, 90f); lineTo(246f, 122f); quadraticTo(132f, 133f, 20f, 122f); close()
}

/**
 * A half-sine from 0 at from up to 1 midway and back to 0 at to, zero outside; lift(470, 350, 590)
 * is sin(π/2) = 1.
 */
private fun lift(psi: Float, from: Float, to: Float): Float =
    if (psi < from || psi > to) 0f else sin((psi - from) * Math.PI / (to - from)).toFloat()

@Composable
fun EngineAnimation(rpm: Float?, engineOn: Boolean, modifier: Modifier) {
    // The crank starts at 30° and keeps its angle across recompositions, so the animation never
    // snaps back.
    var crank by remember { mutableFloatStateOf(30f) }
    var omega by remember { mutableFloatStateOf(0f) }
    val latestRpm by rememberUpdatedState(rpm)
    val latestOn by rememberUpdatedState(engineOn)
    LaunchedEffect(Unit) {
        var last = 0L
        // Each frame callback gets a timestamp; the first one only stores it, since no time step
        // exists yet.
        while (true) withFrameNanos { now ->
            if (last != 0L) {
                // Clamping the step to 0.1 s stops a stalled or resumed frame clock from making
                // the crank leap.
                val dt = ((now - last) / 1e9f).coerceIn(0f, 0.1f)
                // omega is in displayed revolutions per second, so 800 rpm targets 0.96 and
                // anything from 3000 rpm up is capped at 3.6.
                val target = if (latestOn) ((latestRpm ?: 0f) * 0.0012f).coerceIn(0f, 3.6f) else 0f
                // First-order lag with a 0.6 s time constant; at 60 fps each frame closes about
                // 2.7% of the gap, so spin-up and spin-down ease.
                omega += (target - omega) * (1f - exp(-dt / 0.6f))
                // Wrapping at 720 rather than 360 keeps a full four-stroke cycle so the FIRE
                // offsets stay meaningful.
                crank = (crank + omega * 360f * dt) % 720f   // 2 crank revs per cycle
            }
            last = now
        }
    }

    Canvas(modifier.graphicsLayer()) {
        // Scaling by the smaller ratio keeps the drawing undistorted and centres it horizontally;
        // 300×126 gives scale 0.887, a 252-wide drawing and ox 24.
        val sx = size.width / 284f; val sy = size.height / 142f
        val scale = min(sx, sy); val ox = (size.width - 284f * scale) / 2f
        withTransform({ translate(ox, 0f); scale(scale, scale, pivot = Offset.Zero) }) {
            translate(10f, 6f) {
                // Below 0.05 rev/s the engine is treated as stopped, which turns off valve lift,
                // gas plumes and sparks while the crank coasts.
                drawEngine(crank, omega > 0.05f)
            }
        }
    }
}

/**
 * Shapes are drawn back to front, so each later call covers earlier ones; moving a block changes
 * what shows through.
 */
private fun DrawScope.drawEngine(phi: Float, running: Boolean) {
    // Belt drive: upper pulley turns at half crank speed
    drawRoundRect(Color(0xFF2C353C), topLeft = Offset(-2f, 2f), size = Size(16f, 112f), cornerRadius = CornerRadius(8f), style = Stroke(3f))
    // Each entry destructures as ((y, radius), speed factor); the lower pulley sits on the
    // crankshaft line at y 106.
    listOf(14f to 7f to 0.5f, 106f to 6f to 1f).forEach { (pair, k) ->
        val (y, r) = pair
        drawCircle(Color(0xFF1E262C), r, Offset(6f, y))
        drawCircle(Color(0xFF56626C), r, Offset(6f, y), style = Stroke(1f))
        val a = Math.toRadians((phi * k).toDouble())
        drawLine(Color(0xFF8F9BA5), Offset(6f, y), Offset(6f + cos(a).toFloat() * (r - 1.5f), y + sin(a).toFloat() * (r - 1.5f)), strokeWidth = 1.4f, cap = StrokeCap.Round)
    }

    // Cylinder head
    drawRoundRect(headBrush, topLeft = Offset(10f, -2f), size = Size(248f, 26f), cornerRadius = CornerRadius(7f))
    drawRoundRect(Color(0xFF45515B), topLeft = Offset(10f, -2f), size = Size(248f, 26f), cornerRadius = CornerRadius(7f), style = Stroke(0.8f))
    drawLine(Color(0xFF56626C), Offset(14f, 5f), Offset(254f, 5f), strokeWidth = 3f, cap = StrokeCap.Round)
    drawLine(Color(0xFF56626C), Offset(14f, 16f), Offset(254f, 16f), strokeWidth = 3f, cap = StrokeCap.Round)
    drawRoundRect(blockBrush, topLeft = Offset(8f, 24f), size = Size(250f, 66f), cornerRadius = CornerRadius(6f))
    drawRoundRect(Color(0xFF2F3940), topLeft = Offset(8f, 24f), size = Size(250f, 66f), cornerRadius = CornerRadius(6f), style = Stroke(1f))
    drawPath(crankcase, Color(0xFF0D1216))
    drawPath(crankcase, Color(0xFF262E35), style = Stroke(1f))

    // Crankshaft
    drawLine(Color(0xFF4A5560), Offset(10f, 106f), Offset(256f, 106f), strokeWidth = 5f, cap = StrokeCap.Round)

    // Four cylinders: piston, dual valves, plumes, rotating rod
    for (i in 0..3) {
        val cx = CYL_X[i]
        // Crank angle of this cylinder's throw within one revolution.
        val th = (phi + THROW[i]) % 360f
        val a = Math.toRadians(th.toDouble())
        // Slider-crank relation: piston height is the crank centre minus r·cosθ + √(L² −
        // (r·sinθ)²); θ 0 gives 53 and θ 180 gives 79. The root stays real because ROD exceeds
        // CRANK_R.
        val py = CRANK_Y - (CRANK_R * cos(a).toFloat() +
            sqrt(ROD * ROD - (CRANK_R * sin(a).toFloat()) * (CRANK_R * sin(a).toFloat())))
        val pin = Offset(cx + CRANK_R * sin(a).toFloat(), CRANK_Y - CRANK_R * cos(a).toFloat())
        // Kotlin's % keeps the sign of a negative dividend, hence adding 720 and wrapping again;
        // phi 100 with offset 540 gives −440 + 720 = 280.
        val psi = ((phi - FIRE[i]) % 720f + 720f) % 720f

        // Intake opens from 350° to 590° and exhaust from 130° to 370°, so both are open together
        // between 350° and 370°, around top dead centre at 360°.
        val intake = if (running) lift(psi, 350f, 590f) else 0f
        val exhaust = if (running) lift(psi, 130f, 370f) else 0f
        // Valve ovals rotate about their seat with the cycle angle.
        listOf(Triple(cx - 9f, 5f, 470f), Triple(cx + 9f, 16f, 250f)).forEach { (vx, vy, base) ->
            val opening = (psi - base) / 2f
            rotate(90f + opening, pivot = Offset(vx, vy)) {
                drawOval(Color(0xFF2B343B), Offset(vx - 3.5f, vy - 3.4f), Size(10f, 6.8f))
                drawOval(Color(0xFF7A8791), Offset(vx - 3.5f, vy - 3.4f), Size(10f, 6.8f), style = Stroke(0.6f))
            }
        }
        // Valve stems lengthen by up to 4 units with lift and change colour once lift passes 0.05.
        drawLine(if (intake > 0.05f) Palette.cyan else Color(0xFF6B7781), Offset(cx - 9f, 9f), Offset(cx - 9f, 27f + 4f * intake), strokeWidth = 1.6f)
        drawLine(if (exhaust > 0.05f) Color(0xFFFFB060) else Color(0xFF6B7781), Offset(cx + 9f, 20f), Offset(cx + 9f, 27f + 4f * exhaust), strokeWidth = 1.6f)

        // Bore + working gases; color follows engine timing events.
        drawRoundRect(Color(0xFF04070A), topLeft = Offset(cx - 24f, 27f), size = Size(48f, 62f), cornerRadius = CornerRadius(3f))
        drawRoundRect(Color(0xFF28313A), topLeft = Offset(cx - 24f, 27f), size = Size(48f, 62f), cornerRadius = CornerRadius(3f), style = Stroke(1f))
        // The plume fills the bore from its top down to the piston crown, which sits 15 units
        // above the wrist pin.
        val plumeTop = 28f; val plumeH = (py - 15f - plumeTop).coerceAtLeast(0f)
        if (running && plumeH > 0.5f) {
            // The four 180° quarters of psi pick power, exhaust, intake and compression colouring;
            // in the first the alpha falls from 1 to 0.3, so psi 90 gives 0.65.
            val brush = when {
                psi < 180f -> Brush.verticalGradient(listOf(Color(0xFFFFF4D0).copy(alpha = 1f - psi / 180f * 0.7f), Color(0xFFFFA53C).copy(alpha = (1f - psi / 180f * 0.7f) * 0.85f), Color(0xFFFF5A1F).copy(alpha = (1f - psi / 180f * 0.7f) * 0.1f)), startY = plumeTop, endY = plumeTop + plumeH)
                psi < 360f -> Brush.verticalGradient(listOf(Color(0x24FFB060), Color.Transparent), startY = plumeTop, endY = plumeTop + plumeH)
                psi < 540f -> Brush.verticalGradient(listOf(Palette.cyan.copy(alpha = 0.6f), Palette.cyan.copy(alpha = 0.04f)), startY = plumeTop, endY = plumeTop + plumeH)
                else -> { val f = (psi - 540f) / 180f; Brush.verticalGradient(listOf(Palette.cyan.copy(alpha = 0.04f + 0.22f * (1f - f)), Color.Transparent), startY = plumeTop, endY = plumeTop + plumeH) }
            }
            drawRoundRect(brush, topLeft = Offset(cx - 21f, plumeTop), size = Size(42f, plumeH), cornerRadius = CornerRadius(2f))
        }

        // Spark shortly after compression TDC
        if (running && psi < 40f) {
            // Spark intensity fades linearly over the first 40°; psi 20 gives half brightness.
            val f = 1f - psi / 40f
            drawCircle(Brush.radialGradient(0f to Color.White.copy(alpha = f), 0.3f to Color(0xFFFFE08A).copy(alpha = f), 1f to Color.Transparent, center = Offset(cx, 30f), radius = 14f), 14f, Offset(cx, 30f))
        }

        // The counterweight half-disc is rotated about the crank centre by the throw angle so it
        // turns with the pin.
        rotate(th, pivot = Offset(cx, CRANK_Y)) {
            drawArc(Color(0xFF252E35), 0f, 180f, true, Offset(cx - 15f, CRANK_Y - 15f), Size(30f, 30f))
            drawArc(Color(0xFF4A5560), 0f, 180f, true, Offset(cx - 15f, CRANK_Y - 15f), Size(30f, 30f), style = Stroke(0.8f))
        }
        // The rod is drawn before the piston so the piston body hides its upper end; the crank
        // boss and pin circles drawn afterwards cover its lower end.
        drawLine(Color(0xFF4C5761), Offset(cx, py), pin, strokeWidth = 7f, cap = StrokeCap.Round)
        drawLine(Color(0xFFA9B4BD), Offset(cx, py), pin, strokeWidth = 2.4f, cap = StrokeCap.Round)
        drawRoundRect(Brush.verticalGradient(listOf(Color(0xFFE4ECF1), Color(0xFF8E9AA4), Color(0xFF3A434B)), startY = py - 15f, endY = py + 4f), topLeft = Offset(cx - 20f, py - 15f), size = Size(40f, 19f), cornerRadius = CornerRadius(3f))
        for (k in 1..3) drawLine(Color(0xFF2A3238), Offset(cx - 20f, py - 15f + k * 3f), Offset(cx + 20f, py - 15f + k * 3f), strokeWidth = 0.9f)
        drawCircle(Color(0xFF22292F), 2.6f, Offset(cx, py))
        drawCircle(Color(0xFF3A444D), 8f, Offset(cx, CRANK_Y))
        drawCircle(Color(0xFF6B7781), 8f, Offset(cx, CRANK_Y), style = Stroke(1f))
        drawCircle(Color(0xFFC9D3DA), 5f, pin)
    }
}
