/*
 * Builds two modal dialogs: a settings editor and a live diagnostics viewer, along with a lookup
 * of paired Bluetooth devices and small shared label and row helpers. SettingsDialog copies each
 * field of the incoming AppSettings into its own remembered state and lets the user change them
 * with radio rows, steppers and switches. It hands a copied AppSettings to onSave only when SAVE
 * is pressed, so CANCEL or an outside tap drops every edit. DiagnosticsDialog calls its read
 * supplier once on entry, then once a second while it stays in composition.
 */
package de.weldavio.u515.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.weldavio.u515.data.AppSettings
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Remembered with no keys, so the list is built once per dialog appearance. A permission granted
 * while the dialog is open shows up only after the dialog is closed and reopened. The list is
 * empty when the connect permission is missing, when there is no BluetoothManager or adapter, or
 * when the platform throws.
 */
@Composable
private fun rememberPairedDevices(): List<PairedDevice> {
    val context = LocalContext.current
    return remember {
        // BLUETOOTH_CONNECT exists only from Android 12 (API 31). On older versions the check is
        // skipped and access counts as allowed.
        val needsConnect =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        val allowed = !needsConnect ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        if (!allowed) {
            emptyList()
        } else {
            // The permission can be revoked between the check above and this call, so a
            // SecurityException is turned into an empty list rather than a crash.
            try {
                val adapter = context.getSystemService(BluetoothManager::class.java)
                    ?.adapter
                // A null device name falls back to the address. sortedByDescending on a Boolean
                // puts names containing "OBD" (in any case) first, and because the sort is stable
                // the bonded order is kept within each group: ["Headset", "OBDLink LX"] becomes
                // ["OBDLink LX", "Headset"].
                adapter?.bondedDevices
                    ?.map { PairedDevice(it.name ?: it.address, it.address) }
                    ?.sortedByDescending { it.name.contains("OBD", ignoreCase = true) }
                    ?: emptyList()
            } catch (e: SecurityException) {
                emptyList()
            }
        }
    }
}

// --- Settings ----------------------------------------------------------------------------

@Composable
fun SettingsDialog(
    current: AppSettings,
    onDismiss: () -> Unit,
    onSave: (AppSettings) -> Unit,
    onOpenResearch: () -> Unit,
) {
    // Each field is seeded from current only at first composition, because remember has no key. A
    // new current passed in while the dialog is open does not reset these values.
    var demo by remember { mutableStateOf(current.demoMode) }
    var address by remember { mutableStateOf(current.deviceAddress) }
    var name by remember { mutableStateOf(current.deviceName) }
    var capacity by remember { mutableStateOf(current.capacityAh) }
    var autoClose by remember { mutableStateOf(current.autoClose) }
    var matchDash by remember { mutableStateOf(current.matchDashboard) }
    var offset by remember { mutableStateOf(current.speedOffsetPermille) }
    var minBright by remember { mutableStateOf(current.minBrightnessPct) }
    var sounds by remember { mutableStateOf(current.sounds) }
    val devices = rememberPairedDevices()

    // SAVE is enabled in demo mode or once an address is set. In demo mode the saved settings keep
    // whatever address was last chosen. Fields the dialog does not edit pass through unchanged via
    // copy.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        current.copy(
                            demoMode = demo,
                            deviceAddress = address,
                            deviceName = name,
                            capacityAh = capacity,
                            autoClose = autoClose,
                            matchDashboard = matchDash,
                            speedOffsetPermille = offset,
                            minBrightnessPct = minBright,
                            sounds = sounds,
                        )
                    )
                },
                enabled = demo || address != null,
            ) { confirmLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { cancelLabel() } },
        title = { settingsTitle() },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text("DATA SOURCE", style = headerStyle)
                Spacer(Modifier.height(6.dp))
                // These two rows act as one radio pair over the single demo flag, so exactly one
                // of them is always shown as selected.
                OptionRow("Demo drive (no car needed)", demo) { demo = true }
                OptionRow("Car via OBDLink (Bluetooth)", !demo) { demo = false }

                // The device picker appears only for the car source. Switching back to demo hides
                // it but leaves address and name as they were.
                if (!demo) {
                    Spacer(Modifier.height(8.dp))
                    if (devices.isEmpty()) {
                        Text(
                            "No paired devices found. Pair the OBDLink LX in Android Bluetooth settings first (PIN 1234 if asked), and allow the Bluetooth permission.",
                            style = inter(13f, 400, Palette.amber),
                        )
                    } else {
                        Text("Choose your adapter:", style = inter(13f, 400, Palette.soft))
                        devices.forEach { dev ->
                            OptionRow(dev.name + "  ·  " + dev.address, address == dev.address) {
                                address = dev.address
                                name = dev.name
                            }
                        }
                    }
                }

                Spacer(Modifier.height(18.dp))
                Text("SPEED", style = headerStyle)
                Spacer(Modifier.height(6.dp))
                OptionRow("Match the car's speedometer", matchDash) { matchDash = true }
                OptionRow("Real speed (as the engine computer reports)", !matchDash) { matchDash = false }
                // The offset is stored in permille and each step is 5 (0.5 %), clamped to 0..120,
                // which is 0.0 % to 12.0 %. A stored 40 shows as "4.0 %".
                if (matchDash) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Speedometer reads high by", style = inter(14f, 400, Palette.text), modifier = Modifier.weight(1f))
                        OutlinedButton(onClick = { offset = (offset - 5).coerceAtLeast(0) }) { offsetDecrementLabel() }
                        // Locale.US keeps the decimal point as a dot whatever the device language
                        // is.
                        Text("%.1f %%".format(Locale.US, offset / 10f), modifier = Modifier.padding(horizontal = 14.dp), style = saira(18f, 400))
                        OutlinedButton(onClick = { offset = (offset + 5).coerceAtMost(120) }) { offsetIncrementLabel() }
                    }
                    Text(
                        "VW speedometers show more than the real speed. Drive at a steady speed and adjust until the app matches the car: at 100 km/h real, +4 % shows 104.",
                        style = inter(12f, 400),
                    )
                }

                Spacer(Modifier.height(18.dp))
                Text("SCREEN AND SOUND", style = headerStyle)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Minimum brightness (night)", style = inter(14f, 400, Palette.text), modifier = Modifier.weight(1f))
                    // Brightness moves in steps of 5 within 10..100 percent. The clamp is applied
                    // only when a button is pressed, so the start value from current is shown as
                    // it is.
                    OutlinedButton(onClick = { minBright = (minBright - 5).coerceAtLeast(10) }) { minBrightDecrementLabel() }
                    Text("$minBright %", modifier = Modifier.padding(horizontal = 14.dp), style = saira(18f, 400))
                    OutlinedButton(onClick = { minBright = (minBright + 5).coerceAtMost(100) }) { minBrightIncrementLabel() }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Sounds (start, fans, warnings)", style = inter(14f, 400, Palette.text), modifier = Modifier.weight(1f))
                    Switch(checked = sounds, onCheckedChange = { sounds = it })
                }

                Spacer(Modifier.height(18.dp))
                Text("BATTERY", style = headerStyle)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Capacity", style = inter(14f, 400, Palette.text), modifier = Modifier.weight(1f))
                    // Capacity moves one amp-hour per tap within 20..200.
                    OutlinedButton(onClick = { capacity = (capacity - 1).coerceAtLeast(20) }) { capacityDecrementLabel() }
                    Text("$capacity Ah", modifier = Modifier.padding(horizontal = 14.dp), style = saira(18f, 400))
                    OutlinedButton(onClick = { capacity = (capacity + 1).coerceAtMost(200) }) { capacityIncrementLabel() }
                }
                Text("Printed on the battery label, for example 60 Ah or 72 Ah.", style = inter(12f, 400))

                Spacer(Modifier.height(18.dp))
                Text("POWER", style = headerStyle)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Close the app when charging stops", style = inter(14f, 400, Palette.text), modifier = Modifier.weight(1f))
                    Switch(checked = autoClose, onCheckedChange = { autoClose = it })
                }
                Text(
                    "To open the app automatically when charging starts, use Samsung Modes and Routines: If \"Charging status: charging\" → Then \"Open an app: U-515 Cockpit\".",
                    style = inter(12f, 400),
                )

                Spacer(Modifier.height(18.dp))
                Text("ENGINE COMPUTER DATA", style = headerStyle)
                Text(
                    "Advanced: records the engine computer's manufacturer values to a file (needs a CAN or KWP2000 engine; this Golf answers over the older KW1281 protocol, which the OBDLink cannot read).",
                    style = inter(12f, 400),
                )
                Spacer(Modifier.height(6.dp))
                // This opens the research screen directly. It does not save the edits made so far
                // in this dialog.
                OutlinedButton(onClick = onOpenResearch) {
                    researchLabel()
                }
            }
        },
    )
}

/**
 * Both the whole row and its radio button call the same onClick, so tapping the label selects the
 * option just as tapping the circle does.
 */
@Composable
private fun OptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(6.dp))
        Text(label, style = inter(14f, 400, Palette.text))
    }
}

// --- Diagnostics ------------------------------------------------------------------------

@Composable
fun DiagnosticsDialog(read: () -> String, onDismiss: () -> Unit) {
    // The first read happens synchronously so the dialog has content on its first frame, without
    // waiting a second.
    var text by remember { mutableStateOf(read()) }
    // Keyed on Unit, the loop starts once per dialog appearance. It is cancelled when the dialog
    // leaves composition, which is the only way it ends, since the loop itself never exits.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            text = read()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { closeLabel() } },
        title = { diagnosticsTitle() },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // An empty string from read shows a placeholder instead. The monospace font keeps
                // column-aligned diagnostic lines lined up.
                Text(
                    text.ifEmpty { "No data yet." },
                    style = TextStyle(
                        color = Palette.soft,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    ),
                )
            }
        },
    )
}

// --- Labels -----------------------------------------------------------------------------
// Button texts in the style of OilDialog's SAVE and CANCEL, titles in its header style.

@Composable
private fun confirmLabel() = Text("SAVE", style = inter(14f, 700))

/**
 * Like SAVE, this uses the bold 14-sized button style, so the two dialog actions look the same.
 */
@Composable
private fun cancelLabel() = Text("CANCEL", style = inter(14f, 700))

@Composable
private fun settingsTitle() = Text("SETTINGS", style = headerStyle)

/**
 * The steppers use a minus sign character, not a hyphen, so it matches the width of the plus. Each
 * stepper has its own pair of label functions even though the glyphs are the same.
 */
@Composable
private fun offsetDecrementLabel() = Text("−", style = inter(14f, 700))

@Composable
private fun offsetIncrementLabel() = Text("+", style = inter(14f, 700))

@Composable
private fun minBrightDecrementLabel() = Text("−", style = inter(14f, 700))

@Composable
private fun minBrightIncrementLabel() = Text("+", style = inter(14f, 700))

@Composable
private fun capacityDecrementLabel() = Text("−", style = inter(14f, 700))

@Composable
private fun capacityIncrementLabel() = Text("+", style = inter(14f, 700))

/**
 * This is the button text for the onOpenResearch action in the settings dialog.
 */
@Composable
private fun researchLabel() = Text("FAN RESEARCH", style = inter(14f, 700))

/**
 * CLOSE is the diagnostics dialog's only button and calls the same onDismiss as an outside tap.
 */
@Composable
private fun closeLabel() = Text("CLOSE", style = inter(14f, 700))

/**
 * Uses the same header style as the section headings in the settings dialog.
 */
@Composable
private fun diagnosticsTitle() = Text("DIAGNOSTICS", style = headerStyle)
