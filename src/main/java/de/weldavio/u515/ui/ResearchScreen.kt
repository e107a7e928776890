/*
 * Draws the fan-signal research screen in Compose from a ResearchState and reports taps through
 * callbacks. The screen keeps no state of its own. Every enabled flag, counter and panel choice
 * comes from the passed state, so a new state on recomposition updates it all. START is enabled
 * only when recording is not running. STOP and the two markers are enabled only while it runs.
 * SHARE works only after stopping, when a file path exists, and hands that file to the system
 * chooser through a FileProvider URI.
 */
package de.weldavio.u515.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import de.weldavio.u515.data.ResearchState
import java.io.File

/** Shares the recorded research file through the system share sheet. */
private fun shareFile(context: Context, path: String) {
    val file = File(path)
    // A missing file returns silently, so SHARE then does nothing visible.
    if (!file.exists()) return
    // The authority is the package name plus ".files". It must match a FileProvider declared with
    // that authority, and the file must sit under a path that provider exposes, or getUriForFile
    // throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, file.name)
        // Without this flag the receiving app gets the content URI but no permission to open the
        // stream.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Wrapping the intent in createChooser shows the picker each time instead of reusing a default
    // target app.
    context.startActivity(Intent.createChooser(send, "Send fan research file"))
}

/**
 * Fan-signal research screen: instructions and controls on the left, status, counters
 * and either the fan markers or the adapter log on the right.
 */
@Composable
fun ResearchScreen(
    research: ResearchState,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onMark: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Read during composition because the SHARE click lambda runs outside composition and needs a
    // Context for the FileProvider and startActivity.
    val context = LocalContext.current
    OverlayFrame(
        "FAN RESEARCH",
        "Finds the signal the engine computer uses for the radiator fans · Volkswagen measuring blocks",
        onClose = onClose,
    ) {
        Row(
            Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top
        ) {
            // ----- left: instructions + controls -----
            Column(
                Modifier.width(470.dp).fillMaxHeight().clip(RoundedCornerShape(22.dp))
                    .background(Color(0x0BFFFFFF)).border(1.dp, Color(0x12FFFFFF), RoundedCornerShape(22.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("HOW IT WORKS", style = headerStyle)
                listOf(
                    "1  Park outdoors, handbrake on, A/C off. Engine idling.",
                    "2  Tap START. The app searches all measuring blocks (about a minute), then records them in a loop.",
                    "3  When you hear the radiator fan start, tap FAN ON. When it stops, tap FAN OFF.",
                    "4  Repeat if you can. Tip: switching the A/C on usually starts the fan, off stops it.",
                    "5  Tap STOP, then SHARE and send the file in the chat."
                ).forEach { Text(it, style = inter(14f, 400, Palette.soft)) }
                Spacer(Modifier.height(4.dp))
                Text("Keep hands away from the fan: it can start at any moment.", style = inter(13f, 500, Palette.amber))
                // The weighted spacer takes all leftover height, pinning the button row to the
                // bottom of the left card.
                Spacer(Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    OverlayButton("START", Palette.cyan, enabled = !research.running, filled = true, onClick = onStart)
                    OverlayButton("STOP", Palette.red, enabled = research.running, onClick = onStop)
                    // Reading the path once gives the enabled check and the click lambda the same
                    // value for this composition.
                    val filePath = research.filePath
                    // The button needs both conditions. A path left over while a new run is active
                    // keeps it disabled, and a stopped run with no path also keeps it disabled.
                    OverlayButton("SHARE", Palette.green, enabled = !research.running && filePath != null,
                        onClick = { filePath?.let { shareFile(context, it) } })
                }
            }

            // ----- right: status, counters, markers -----
            Column(
                Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Status card: current phase, error and counters.
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color(0x0BFFFFFF))
                        .border(1.dp, (if (research.error != null) Palette.red else Palette.cyan).copy(0.4f), RoundedCornerShape(18.dp))
                        .padding(20.dp),
                ) {
                    Text(research.phase, style = inter(15f, 500, Palette.text))
                    // The error line appears only when an error is set. The same null check also
                    // turns the card border red.
                    research.error?.let {
                        Text(it, style = inter(13f, 400, Palette.red))
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
                        // Elapsed seconds are formatted by formatClock. The other counters show
                        // the raw numbers from the state.
                        Stat("TIME", formatClock(research.elapsedSec))
                        Stat("BLOCKS", research.groups.toString())
                        Stat("ROUNDS", research.sweeps.toString())
                        Stat("SAMPLES", research.samples.toString())
                        Stat("FAN ON", research.fanOnMarks.toString())
                        Stat("FAN OFF", research.fanOffMarks.toString())
                    }
                }
                // Both conditions are required. An error with an empty trace still shows the
                // markers, which stay disabled unless recording is running.
                if (research.error != null && research.trace.isNotEmpty()) {
                    // After an error the adapter log replaces the markers, one line per entry.
                    Column(
                        Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(18.dp))
                            .background(Color(0x0BFFFFFF)).border(1.dp, Color(0x12FFFFFF), RoundedCornerShape(18.dp))
                            .padding(16.dp)
                    ) {
                        Text("ADAPTER LOG · take a photo and send it", style = labelStyle)
                        Spacer(Modifier.height(8.dp))
                        // Each entry is cut to one line. The column does not scroll, so entries
                        // past the panel height are clipped rather than reachable.
                        research.trace.forEach {
                            Text(it, style = TextStyle(
                                color = Palette.soft, fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace), maxLines = 1)
                        }
                    }
                } else {
                    // The two markers, enabled only while recording.
                    Row(
                        Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top
                    ) {
                        // FAN ON reports true and FAN OFF reports false through onMark. Equal
                        // weights split the row width evenly between the two markers.
                        BigMark("FAN ON", "I hear the fan start", Palette.green, research.running, Modifier.weight(1f)) { onMark(true) }
                        BigMark("FAN OFF", "The fan just stopped", Palette.red, research.running, Modifier.weight(1f)) { onMark(false) }
                    }
                }
            }
        }
    }
}

@Composable
private fun Stat(label: String, value: String) = Column {
    Text(label, style = labelStyle)
    Text(value, style = saira(26f, 300))
}

/**
 * BigMark draws a large tappable tile. When enabled is false it fades the fill from 0.14 to 0.04
 * alpha and the border from 0.85 to 0.2. It also disables the click, so onClick cannot fire even
 * though the tile is still drawn.
 */
@Composable
private fun BigMark(
    title: String, hint: String, color: Color, enabled: Boolean,
    modifier: Modifier, onClick: () -> Unit
) = Box(
    modifier.fillMaxHeight().clip(RoundedCornerShape(26.dp))
        .background(color.copy(alpha = if (enabled) 0.14f else 0.04f))
        .border(2.dp, color.copy(alpha = if (enabled) 0.85f else 0.2f), RoundedCornerShape(26.dp))
        .clickable(enabled = enabled, onClick = onClick),
    contentAlignment = Alignment.Center
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The title and hint switch to the dim palette color when disabled, so color alone shows
        // whether recording is active.
        Text(title, style = saira(44f, 600, if (enabled) color else Palette.dim, 0.10f))
        Text(hint, style = inter(14f, 400, if (enabled) Palette.soft else Palette.dim), modifier = Modifier.padding(top = 6.dp))
    }
}
