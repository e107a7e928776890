/*
 * Shows the engine-oil status held in an OilState and lets the user edit the odometer, the reading
 * at the last oil change and the interval. It also offers one-tap actions for an oil change and a
 * dipstick check. Every text field holds a string limited to digits, and the numbers are parsed
 * only when a callback fires. SAVE passes each field as a nullable number, null when it is empty
 * or unchanged, then dismisses. OIL CHANGED first opens an inline confirmation row, whose own SAVE
 * calls onOilChanged and copies the reading into the last-change field.
 */
package de.weldavio.u515.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.weldavio.u515.data.OilState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Groups thousands the German way, so 48200 becomes "48.200"; a negative value keeps its minus
 * sign.
 */
private fun km(v: Long) = String.format(Locale.GERMANY, "%,d", v)
/**
 * Keeps at most 7 digits, so any non-empty result is at most 9,999,999 and the later toLong()
 * calls cannot overflow or fail on it.
 */
private fun digits(s: String) = s.filter { it.isDigit() }.take(7)

@Composable
fun OilDialog(
    oil: OilState,
    onDismiss: () -> Unit,
    onSave: (odometer: Long?, changedAt: Long?, interval: Int?) -> Unit,
    onOilChanged: (atOdometer: Long) -> Unit,
    onLevelChecked: () -> Unit,
) {
    // Before setup both readings start empty, so the user has to type them and canSave() stays
    // false until they do. The odometer's start is remembered with its field: the count moves on
    // while the dialog is open, and only a typed reading may replace it.
    val startOdo = remember { if (oil.setUp) oil.odoKm.toString() else "" }
    // Unlike startOdo, these are recomputed on every recomposition, so they follow oil if it
    // changes while the dialog is open. The save comparison then uses the current values.
    val startChanged = if (oil.setUp) oil.changedAtKm.toString() else ""
    val startInterval = oil.intervalKm.toString()
    // The field states are keyed to nothing, so they are seeded once and a later change in oil
    // does not overwrite what the user typed.
    var odo by remember { mutableStateOf(startOdo) }
    var changedAt by remember { mutableStateOf(startChanged) }
    var interval by remember { mutableStateOf(startInterval) }
    // True while the inline "odometer at the oil change" row is shown; it is set by OIL CHANGED
    // and cleared by that row's SAVE.
    var confirmChange by remember { mutableStateOf(false) }

    // Before the first setup both odometer readings are required.
    fun canSave() = (oil.setUp || (odo.isNotEmpty() && changedAt.isNotEmpty())) &&
        interval.isNotEmpty()

    // The confirm button is enabled through canSave(), so an incomplete first setup cannot be
    // saved.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF11161B),
        title = { Text("OIL CHANGE", style = headerStyle) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 470.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                if (oil.setUp) {
                    // The when checks due first, so an overdue state stays red even if remainingKm
                    // would also qualify for amber. The amber band matches the 500 km reminder
                    // threshold.
                    val tone = when {
                        oil.due -> Palette.red
                        oil.remainingKm <= 500 -> Palette.amber
                        else -> Palette.green
                    }
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(tone.copy(alpha = 0.1f))
                            .padding(14.dp)
                    ) {
                        Column {
                            // dueByKm is checked before dueByTime, so the distance message wins
                            // when both are set. Negating remainingKm turns a remainder of -250
                            // into "overdue by 250 km".
                            Text(
                                if (oil.dueByKm) "Oil change overdue by " +
                                    km(-oil.remainingKm) + " km"
                                else if (oil.dueByTime) "Oil change due: more than a year " +
                                    "since the last one"
                                else km(oil.remainingKm) + " km until the next oil change",
                                style = saira(18f, 500, tone),
                            )
                            Spacer(Modifier.height(4.dp))
                            // A changedAtMs of zero or below shows a dash instead of a date, for
                            // example before any change time has been recorded.
                            Text(
                                "Next change at " + km(oil.nextChangeKm) + " km or one year " +
                                    "after " + (
                                        if (oil.changedAtMs > 0) SimpleDateFormat(
                                            "dd.MM.yyyy", Locale.GERMANY
                                        ).format(Date(oil.changedAtMs)) else "—"
                                    ) +
                                    ", whichever comes first.",
                                style = inter(13f, 400, Palette.soft),
                            )
                            // The distance since the dipstick check is the difference of two
                            // odometer readings, for example 48,200 − 47,000 = 1,200 km.
                            Text(
                                "Odometer now: " + km(oil.odoKm) + " km · last dipstick check " +
                                    km(oil.odoKm - oil.levelCheckedAtKm) + " km ago",
                                style = inter(13f, 400, Palette.soft),
                            )
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This button only opens the confirmation row below, so a mistaken tap
                        // reports nothing until that row's SAVE is pressed.
                        Button(
                            onClick = { confirmChange = true },
                        ) {
                            Text("OIL CHANGED", style = inter(14f, 700), maxLines = 1)
                        }
                        OutlinedButton(
                            onClick = onLevelChecked,
                        ) {
                            Text(
                                "CHECKED DIPSTICK",
                                style = inter(14f, 700),
                                maxLines = 1,
                            )
                        }
                    }

                    if (confirmChange) {
                        Spacer(Modifier.height(8.dp))
                        Text("Odometer at the oil change (km):", style = inter(13f, 400, Palette.text))
                        // This state is remembered inside the if, so it is dropped when the row
                        // closes. Each reopening then starts again from the current oil.odoKm.
                        var atOdo by remember { mutableStateOf(oil.odoKm.toString()) }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            OutlinedTextField(
                                value = atOdo,
                                onValueChange = { atOdo = digits(it) },
                                modifier = Modifier.weight(1f),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number
                                ),
                                singleLine = true,
                            )
                            // The button is enabled only for a non-empty atOdo, so toLong() always
                            // gets 1 to 7 digits. Copying atOdo into changedAt keeps the form's
                            // last-change field in step with the reported change.
                            Button(
                                onClick = {
                                    onOilChanged(atOdo.toLong())
                                    confirmChange = false
                                    changedAt = atOdo
                                },
                                enabled = atOdo.isNotEmpty(),
                            ) {
                                Text("SAVE", style = inter(14f, 700))
                            }
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                } else {
                    // Shown only before setup, when both odometer fields start empty and must be
                    // filled before SAVE enables.
                    Text(
                        "Set up once: type the kilometres shown on the car's odometer and " +
                            "the odometer reading at your last oil change. The app then " +
                            "counts every kilometre you drive and reminds you in time.",
                        style = inter(13f, 400, Palette.soft),
                    )
                    Spacer(Modifier.height(12.dp))
                }

                Text("ODOMETER AND INTERVAL", style = headerStyle)
                Spacer(Modifier.height(6.dp))
                // This is the only field seeded from remembered startOdo. A reading that moves on
                // while the dialog is open is therefore not mistaken for a user edit at save time.
                OutlinedTextField(
                    value = odo,
                    onValueChange = { odo = digits(it) },
                    label = { Text("Odometer now (km)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Text(
                    "Correct it any time from the car's odometer, for example when " +
                        "refuelling.",
                    style = inter(12f, 400),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = changedAt,
                    onValueChange = { changedAt = digits(it) },
                    label = { Text("Odometer at the last oil change (km)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // The interval is cut to 5 digits, at most 99,999, so toInt() at save cannot
                // overflow. The real range is enforced only when saving.
                OutlinedTextField(
                    value = interval,
                    onValueChange = { interval = digits(it).take(5) },
                    label = { Text("Interval in km") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Reminders: once at 500 km and at 100 km before the change, " +
                        "then at every engine start while it is due. A dipstick " +
                        "reminder comes every 1 500 km.",
                    style = inter(12f, 400),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // Only values that differ from the initial ones are passed on.
                    onSave(
                        odo.takeIf { it.isNotEmpty() && it != startOdo }
                            ?.toLong(),
                        changedAt.takeIf {
                            // An empty last-change field, or one still equal to startChanged, is
                            // sent as null. So is a value that already matches oil after an
                            // in-dialog oil change.
                            it.isNotEmpty() && it != startChanged
                        }?.toLong(),
                        interval.takeIf {
                            // Only a changed interval is clamped to 1000..50,000, so "500" is sent
                            // as 1000 and "99999" as 50,000. An unchanged one is sent as null.
                            it.isNotEmpty() && it != startInterval
                        }?.toInt()?.coerceIn(1000, 50_000),
                    )
                    onDismiss()
                },
                enabled = canSave(),
            ) { Text("SAVE", style = inter(14f, 700)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("CANCEL", style = inter(14f, 700)) }
        },
    )
}
