/*
 * Builds the one screen from the view model's flows. Each flow is collected as Compose state, and
 * remembered local flags track which dialog is open. All parts sit at fixed offsets in 1280-unit
 * design coordinates, which work because a scaled density is swapped in. Header buttons and notice
 * actions set those flags and call the view model through small wrapper objects invoked like
 * functions. The notice, coolant and splash overlays come last, and BatteryRow samples the voltage
 * once a second into a one-minute history for its sparkline.
 */
package de.weldavio.u515.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import de.weldavio.u515.DashboardViewModel
import de.weldavio.u515.NoticeAction
import de.weldavio.u515.data.ConnectionState
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The whole screen: both gauges, the engine health card, the fans and the battery, the header
 * with its buttons, and every dialog and overlay, all fed from [vm].
 */
@Composable
fun Dashboard(vm: DashboardViewModel) {
    // Each collectAsState starts from the StateFlow's current value and recomposes the screen
    // whenever a new value arrives.
    val state by vm.state.collectAsState()
    val settings by vm.settings.collectAsState()
    val alert by vm.alert.collectAsState()
    val notice by vm.notice.collectAsState()
    val scan by vm.scan.collectAsState()
    val history by vm.scanHistory.collectAsState()
    val oil by vm.oil.collectAsState()
    val research by vm.research.collectAsState()
    val splash by vm.splash.collectAsState()

    // These flags use remember, not the view model or rememberSaveable, so they survive
    // recomposition but reset to closed when the activity is re-created.
    var scanOpen by remember { mutableStateOf(false) }
    var oilOpen by remember { mutableStateOf(false) }
    var diagnosticsOpen by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    var researchOpen by remember { mutableStateOf(false) }

    // The wrappers are rebuilt on each recomposition. Each one is shared between a button and a
    // notice action, so both paths make the same view model call.
    val startScan = StartScan(vm)
    val dismissNotice = DismissNotice(vm)
    val levelChecked = OilLevelChecked(vm)

    // The layout is in the 1280x800 design units of CockpitBackground, which scales by width; a dp
    // scaled the same way keeps the parts on their glows on any screen.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Multiplying the density by width/1280 makes 1280 design units span the full width. For
        // example, a 960 dp wide screen at density 2 gets 2 × 960 / 1280 = 1.5. The font scale is
        // kept, so the user's text size setting still applies.
        val scaled = Density(density.density * maxWidth.value / 1280f, density.fontScale)
        CompositionLocalProvider(LocalDensity provides scaled) {
            // No alert gives mode 0. Otherwise the mode is the alert's level, 1 for hot or 2 for
            // overheat.
            CockpitBackground(mode = alert?.level ?: 0)

            // Header: connection state on the left, the buttons on the right.
            Row(
                Modifier.offset(32.dp, 20.dp).width(1216.dp).height(48.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Connecting, Initializing and Disconnected all fall to amber. Only Error is red.
                val color = when (state.connection) {
                    ConnectionState.Live -> Palette.green
                    ConnectionState.Demo -> Palette.cyan
                    ConnectionState.Error -> Palette.red
                    else -> Palette.amber
                }
                // The message is optional and listOfNotNull drops it when null. The pill then
                // reads "LIVE" alone, or for example "ERROR · No connection: …".
                Pill(
                    listOfNotNull(state.connection.name.uppercase(Locale.US), state.message)
                        .joinToString(" · "),
                    color, color.copy(alpha = 0.14f),
                )
                Spacer(Modifier.weight(1f))
                // Opening the scan dialog also starts a scan at once, so the dialog never opens on
                // an old result without a new read under way.
                OverlayButton("SCAN", Palette.cyan) { scanOpen = true; startScan() }
                OverlayButton("OIL", Palette.cyan) { oilOpen = true }
                OverlayButton("DIAGNOSTICS", Palette.cyan) { diagnosticsOpen = true }
                // The icon has no text, so it is named for accessibility services.
                GearIcon(
                    Palette.soft,
                    Modifier.size(32.dp).semantics { contentDescription = "SETTINGS" }
                        .clickable { settingsOpen = true },
                )
            }

            // Left display, centred at x 242: the speed, raised by the speedometer's offset when
            // the dashboard is to be matched.
            val factor = if (settings.matchDashboard) 1f + settings.speedOffsetPermille / 1000f else 1f
            // For example, an offset of 30 permille gives a factor of 1.03, so 100 km/h shows as
            // 103. A missing speed stays null for the text, while the needle glides to 0.
            val speed = state.speedKmh?.times(factor)
            Gauge(
                SpeedSpec, rememberGlide(speed ?: 0f), speed.orDash(), "KM/H",
                "TRIP " + state.tripKm.orDash(1) + " km", 64f, Modifier.offset(32.dp, 84.dp),
            )

            // Right display, centred at x 1038.
            Gauge(
                RpmSpec, rememberGlide(state.rpm ?: 0f), state.rpm?.let(::formatRpm) ?: "—", "RPM",
                "COOLANT " + state.coolantC.orDash() + " °C", 64f, Modifier.offset(828.dp, 84.dp),
            )

            // The card fills the gap between the two gauges, from x 468 to 812.
            EngineHealthCard(state, Modifier.offset(468.dp, 84.dp).size(344.dp, 420.dp))

            // Bottom row: the fans and the battery.
            Row(
                Modifier.offset(32.dp, 528.dp).size(1216.dp, 244.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                CockpitCard(Modifier.width(340.dp).height(244.dp)) {
                    ValueLabel("RADIATOR FANS")
                    Spacer(Modifier.height(8.dp))
                    FanAssembly(state.fanStage, Modifier.size(288.dp, 180.dp))
                }
                CockpitCard(Modifier.weight(1f).height(244.dp)) {
                    ValueLabel("BATTERY")
                    Spacer(Modifier.height(8.dp))
                    BatteryRow(state.batteryV, state.socPct, state.engineOn, settings.capacityAh)
                }
            }

            // Rescan reuses the same start action as the header button. The trailing lambda only
            // closes the dialog.
            if (scanOpen) ScanScreen(scan, history, onRescan = startScan, onClear = ClearFaults(vm)) {
                scanOpen = false
            }
            if (oilOpen) OilDialog(
                oil, onDismiss = { oilOpen = false }, onSave = UpdateOil(vm),
                onOilChanged = OilChanged(vm), onLevelChecked = levelChecked,
            )
            // The dialog receives a way to read the diagnostics, not the text itself.
            if (diagnosticsOpen) DiagnosticsDialog(read = Diagnostics(vm)) { diagnosticsOpen = false }
            if (settingsOpen) SettingsDialog(
                settings,
                onDismiss = { settingsOpen = false },
                onSave = { vm.updateSettings(it); settingsOpen = false },
                // The research screen lies under the dialog's window, so the dialog closes first.
                onOpenResearch = { settingsOpen = false; researchOpen = true },
            )
            // The trailing lambda closes the screen. Stopping a run is a separate action passed in
            // with StopResearch.
            if (researchOpen) ResearchScreen(
                research, StartResearch(vm), StopResearch(vm), MarkFan(vm),
            ) { researchOpen = false }

            // OpenScan dismisses the notice before opening the scan. OilLevelChecked records the
            // check first and dismisses the notice afterwards. None does nothing.
            NoticeOverlay(notice, onDismiss = dismissNotice) { action ->
                when (action) {
                    NoticeAction.OpenScan -> { dismissNotice(); scanOpen = true; startScan() }
                    NoticeAction.OilLevelChecked -> { levelChecked(); dismissNotice() }
                    NoticeAction.OpenOil -> { dismissNotice(); oilOpen = true }
                    NoticeAction.None -> {}
                }
            }
            // The coolant alert and the splash come after everything else in this box, so they
            // cover the gauges and cards.
            CoolantAlertOverlay(alert, onDismiss = DismissAlert(vm))
            SplashOverlay(splash)
        }
    }
}

/** Battery icon, voltage with its recent history, and the charge left in Ah. */
@Composable
private fun BatteryRow(volts: Float?, socPct: Float?, engineOn: Boolean, capacityAh: Int) {
    // One reading a second for the last minute; a missing reading adds nothing.
    val latest by rememberUpdatedState(volts)
    // The list survives recomposition and never holds more than 60 readings.
    val history = remember { mutableStateListOf<Float>() }
    // Keyed on Unit, the loop starts once when the row enters composition and is cancelled when it
    // leaves. Reading latest through rememberUpdatedState gives it the newest voltage without
    // restarting.
    LaunchedEffect(Unit) {
        while (true) {
            latest?.let {
                history.add(it)
                // Once the 61st reading is added, the oldest one goes, so the window stays at 60
                // samples.
                if (history.size > 60) history.removeAt(0)
            }
            delay(1000)
        }
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // 13.2 V and more with the engine running means the alternator is charging.
        BatteryIcon(
            socPct?.div(100f), charging = engineOn && (volts ?: 0f) >= 13.2f,
            Modifier.size(190.dp, 152.dp),
        )
        Spacer(Modifier.width(28.dp))
        Column(Modifier.weight(1f)) {
            // Two decimals, for example 12.64 V.
            Text(volts.orDash(2) + " V", style = saira(40f, 300))
            Spacer(Modifier.height(8.dp))
            Sparkline(history, 11.5f, 15f, Modifier.fillMaxWidth().height(48.dp))
            Spacer(Modifier.height(10.dp))
            // The charge left is the charge percentage times the capacity. For example, 75 % of 60
            // Ah gives 75 × 0.6 = 45 Ah.
            Text(
                socPct?.times(capacityAh / 100f).orDash() + " Ah left of $capacityAh Ah",
                style = inter(14f, 500, Palette.soft),
            )
        }
    }
}
