/*
 * Draws the engine diagnostics overlay for one scan. The left panel shows a progress ring, a
 * headline and a row for each scan step, and the right panel shows a result banner, fault code
 * cards, freeze frame and readiness chips, recent history and the action buttons. Everything shown
 * comes from the passed ScanState and history list. The only local state is the two-tap clear
 * confirmation. The ring colour, the headline and ResultBanner pick their case in the same order:
 * running, no report, not trusted, no codes, faults. Only ResultBanner checks scan.error first.
 */
package de.weldavio.u515.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

import de.weldavio.u515.data.DtcKind
import de.weldavio.u515.data.ScanReport
import de.weldavio.u515.data.ScanState
import de.weldavio.u515.data.StepStatus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateless apart from confirmClear: scans and clears happen only through the onRescan and onClear
 * callbacks, and onClose is handed to OverlayFrame.
 */
@Composable
fun ScanScreen(scan: ScanState, history: List<String>, onRescan: () -> Unit, onClear: () -> Unit, onClose: () -> Unit) {
    // A new scan disarms the clear, so its report again takes two taps.
    var confirmClear by remember(scan.report) { mutableStateOf(false) }
    // The ring's spinning arc turns t.value × 300 degrees, so at t.value = 1.5 it has turned 450°,
    // one full turn plus a quarter.
    val t = rememberFrameSeconds()
    // prog.value is read as a 0..1 fraction: × 360 gives the ring sweep and × 100 the percent
    // label, so 0.5 draws a half ring and shows 50%.
    val prog = rememberSmoothed(scan.progress, 0.25f)
    val report = scan.report

    OverlayFrame(
        title = "ENGINE DIAGNOSTICS",
        subtitle = "Standard OBD-II scan of the engine computer · read-only until you clear codes",
        onClose = onClose,
    ) {
        // The left panel has a fixed 430dp width, and the right column takes all remaining width
        // through weight(1f).
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            // --- left: live progress -----------------------------------------
            Column(
                Modifier.width(430.dp).fillMaxHeight()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0x0BFFFFFF))
                    .border(1.dp, Color(0x12FFFFFF), RoundedCornerShape(22.dp))
                    .padding(22.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
                        Canvas(Modifier.fillMaxSize()) {
                            // The radius is inset by the full 6dp stroke width, so the stroke's
                            // outer half stays inside the canvas; a 120dp box gives r = 54dp.
                            val r = size.minDimension / 2f - 6.dp.toPx()
                            // drawArc takes a bounding square rather than a centre, so this is the
                            // top-left corner of the 2r square around the centre.
                            val tl = Offset(center.x - r, center.y - r)
                            drawCircle(color = Color(0x14FFFFFF), radius = r, style = Stroke(width = 6.dp.toPx()))
                            // scan.error is not checked here, so a failed scan that still has a
                            // report colours the ring from that report.
                            val col = when {
                                scan.running -> Palette.cyan
                                report == null -> Palette.dim
                                !report.trusted -> Palette.amber
                                report.dtcs.isEmpty() -> Palette.green
                                else -> Palette.red
                            }
                            // Starts at -90°, the top of the ring, and grows clockwise with the
                            // smoothed progress.
                            drawArc(
                                color = col, startAngle = -90f, sweepAngle = prog.value * 360f,
                                useCenter = false, topLeft = tl, size = Size(r * 2, r * 2),
                                style = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round),
                            )
                            // The sweeping arc is inset 14dp on every side, so it turns inside the
                            // progress ring and never overlaps it.
                            if (scan.running) {
                                val sweep = t.value * 300f
                                withTransform({ rotate(sweep, center) }) {
                                    drawArc(
                                        brush = Brush.sweepGradient(listOf(Color.Transparent, Palette.cyan.copy(alpha = 0.6f))),
                                        startAngle = 0f, sweepAngle = 120f, useCenter = false,
                                        topLeft = Offset(center.x - r + 14.dp.toPx(), center.y - r + 14.dp.toPx()),
                                        size = Size(r * 2 - 28.dp.toPx(), r * 2 - 28.dp.toPx()),
                                        style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
                                    )
                                }
                            }
                        }
                        // toInt() truncates, so 0.999 shows 99% and only a full 1.0 reads 100%; the
                        // smoothed value ends on a finished scan's 1.0 (see rememberSmoothed).
                        Text("${(prog.value * 100).toInt()}%", style = saira(28f, 300))
                    }
                    Spacer(Modifier.width(18.dp))
                    Column {
                        // Same case order as the ring colour. Plural handling: 1 gives "1 fault"
                        // and 3 gives "3 faults".
                        Text(
                            when {
                                scan.running -> "Scanning…"
                                report == null -> "Ready"
                                !report.trusted -> "Not confirmed"
                                report.dtcs.isEmpty() -> "No faults"
                                else -> "${report.dtcs.size} fault${if (report.dtcs.size > 1) "s" else ""}"
                            },
                            style = saira(26f, 500),
                        )
                        // The report time is printed in German day.month.year order. With no
                        // report yet, a hint about the ignition is shown instead.
                        Text(
                            report?.let { SimpleDateFormat("dd.MM.yyyy · HH:mm", Locale.GERMANY).format(Date(it.timeMs)) } ?: "Engine running or ignition on",
                            style = inter(12f, 400),
                        )
                    }
                }

                Spacer(Modifier.height(18.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Steps are drawn in list order, and each gets a badge and text tinted by
                    // statusColor.
                    scan.steps.forEach { s ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val col = statusColor(s.status)
                            Box(
                                Modifier.size(22.dp).clip(CircleShape)
                                    .background(col.copy(alpha = 0.16f)).border(1.5.dp, col, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Pending, and any status not listed here, falls to else, which
                                // leaves the badge an empty tinted circle.
                                when (s.status) {
                                    StepStatus.Ok -> CheckIcon(col, Modifier.size(13.dp))
                                    StepStatus.Warn -> Text("!", style = saira(13f, 700, col))
                                    StepStatus.Failed -> Text("✕", style = inter(11f, 700, col))
                                    StepStatus.Running -> Box(Modifier.size(7.dp).clip(CircleShape).background(col))
                                    StepStatus.Skipped -> Text("–", style = inter(12f, 700, col))
                                    else -> {}
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                // Only Pending steps get the muted title. Every other status uses
                                // the normal text colour.
                                Text(s.title, style = inter(14f, 500, if (s.status == StepStatus.Pending) Palette.muted else Palette.text))
                                if (s.detail.isNotEmpty())
                                    // The detail line is limited to one line and tinted with the
                                    // step's status colour.
                                    Text(s.detail, style = inter(12f, 400, col.copy(alpha = 0.9f)), maxLines = 1)
                            }
                        }
                    }
                }
            }

            // --- right: results + actions ------------------------------------
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // This block scrolls and takes the leftover height, so the button row below stays
                // in place however many codes are listed.
                Column(
                    Modifier.weight(1f).fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    ResultBanner(scan, report)

                    if (report != null) {
                        // Severity 2 is red, 1 is amber, and any other value, such as 0 or 3, is
                        // cyan and labelled "info" below.
                        report.dtcs.forEach { d ->
                            val col = when (d.severity) { 2 -> Palette.red; 1 -> Palette.amber; else -> Palette.cyan }
                            Row(
                                Modifier.fillMaxWidth()
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(col.copy(alpha = 0.07f))
                                    .border(1.dp, col.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
                                    .padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(d.code, style = saira(26f, 500, col, 0.04f), modifier = Modifier.width(120.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(d.description, style = inter(14f, 500, Palette.text))
                                    // The kind `when` has no else branch, so it covers every
                                    // DtcKind; adding a kind means adding its label here.
                                    Text(
                                        "${when (d.kind) { DtcKind.Stored -> "Stored · confirmed by the engine computer"; DtcKind.Pending -> "Pending · seen once, not yet confirmed"; DtcKind.Permanent -> "Permanent · clears itself after successful checks" }} · ${when (d.severity) { 2 -> "serious"; 1 -> "check soon"; else -> "info" }}",
                                        style = inter(12f, 400),
                                    )
                                }
                            }
                        }

                        // The freeze frame section appears only when freezeDtc is set. Its entries
                        // are destructured into a name and a value chip, in their stored order.
                        if (report.freezeDtc != null) {
                            SectionTitle("FREEZE FRAME · ${report.freezeDtc}")
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                report.freezeFrame.forEach { (name, v) -> InfoChip(name, v, Palette.cyan) }
                            }
                        }
                        if (report.monitors.isNotEmpty()) {
                            SectionTitle("READINESS MONITORS")
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                // A complete monitor shows a green "complete" chip, and an
                                // incomplete one an amber "not yet" chip.
                                report.monitors.forEach { m ->
                                    InfoChip(m.name, if (m.complete) "complete" else "not yet", if (m.complete) Palette.green else Palette.amber)
                                }
                            }
                        }
                    }

                    if (history.isNotEmpty()) {
                        SectionTitle("HISTORY")
                        // Only the first six history entries are shown, in the order the list
                        // gives them.
                        history.take(6).forEach { Text(it, style = inter(13f, 400, Palette.soft)) }
                    }
                }

                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Disabled while a scan runs, so a second scan cannot be requested mid-scan.
                    // The same holds for clearing.
                    OverlayButton("SCAN AGAIN", Palette.cyan, enabled = !scan.running, filled = true, onClick = onRescan)
                    // Only offered when at least one code is not permanent
                    if (report != null && report.dtcs.any { it.kind != DtcKind.Permanent }) {
                        OverlayButton(
                            if (confirmClear) "CONFIRM: CLEAR CODES" else "CLEAR CODES",
                            Palette.red, enabled = !scan.running,
                        ) {
                            // The first tap only arms the button. The second tap disarms it before
                            // calling onClear, so every clear needs two taps.
                            if (confirmClear) { confirmClear = false; onClear() } else confirmClear = true
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    // The side-effect warning is shown only while the clear is armed.
                    if (confirmClear) {
                        Text(
                            "Clearing also turns off the engine light and resets the readiness monitors.",
                            style = inter(12f, 400, Palette.amber), modifier = Modifier.width(380.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Skipped, Pending and any other unlisted status get the dim colour. The badge still tells Skipped
 * apart with its dash.
 */
private fun statusColor(s: StepStatus) = when (s) {
    StepStatus.Ok -> Palette.green
    StepStatus.Warn -> Palette.amber
    StepStatus.Failed -> Palette.red
    StepStatus.Running -> Palette.cyan
    else -> Palette.dim
}

/**
 * Because scan.error is checked first, a failure message wins even while running or when an older
 * report exists. milOn is compared with true, so a null or false milOn with no codes reads as "No
 * faults found".
 */
@Composable
private fun ResultBanner(scan: ScanState, report: ScanReport?) {
    val (title, text, col) = when {
        scan.error != null -> Triple("Scan failed", scan.error, Palette.amber)
        scan.running -> Triple("Reading the engine computer…", "Keep the ignition on. This takes a few seconds.", Palette.cyan)
        report == null -> Triple("Ready to scan", "Tap SCAN AGAIN to start.", Palette.muted)
        !report.trusted -> Triple("Result not confirmed", report.note ?: "The car did not answer.", Palette.amber)
        report.dtcs.isEmpty() && report.milOn == true -> Triple("Engine light is on", report.note ?: "", Palette.amber)
        report.dtcs.isEmpty() -> Triple("No faults found", "Confirmed by the engine computer.", Palette.green)
        else -> Triple("${report.dtcs.size} fault code${if (report.dtcs.size > 1) "s" else ""} found", "Look up each code before clearing. Codes come back if the cause is still there.", Palette.red)
    }
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.horizontalGradient(listOf(col.copy(alpha = 0.16f), col.copy(alpha = 0.03f))))
            .border(1.dp, col.copy(alpha = 0.6f), RoundedCornerShape(18.dp))
            .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Text(title, style = saira(24f, 500, col))
        // A blank second line is left out, for example when the engine light is on and the report
        // has no note.
        if (text.isNotEmpty()) Text(text, style = inter(13f, 400, Palette.soft))
    }
}

/**
 * The 6dp top padding adds to the parent column's 14dp spacing, so section headers sit further
 * from the block above them.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, style = headerStyle, modifier = Modifier.padding(top = 6.dp))
}

/**
 * A small rounded chip with the label in small text above the value, and the border and value
 * drawn in the given colour.
 */
@Composable
private fun InfoChip(label: String, value: String, color: Color) {
    Column(
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(Color(0x0DFFFFFF))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(label, style = inter(11f, 400))
        Text(value, style = inter(13f, 600, color))
    }
}
