package de.weldavio.u515

import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.weldavio.u515.audio.Tones
import de.weldavio.u515.data.AppSettings
import de.weldavio.u515.data.ConnectionState
import de.weldavio.u515.data.OilState
import de.weldavio.u515.data.OilStore
import de.weldavio.u515.data.Prefs
import de.weldavio.u515.data.ResearchState
import de.weldavio.u515.data.ScanState
import de.weldavio.u515.data.VehicleSource
import de.weldavio.u515.data.VehicleState
import de.weldavio.u515.obd.LiveSource
import de.weldavio.u515.sim.DemoSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Holds the settings and the vehicle state. It integrates trip distance locally from the
 * speed stream and produces warnings and alarms for the coolant.
 */
class DashboardViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = Prefs(app)

    private val _settings = MutableStateFlow(prefs.load())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    private val _state = MutableStateFlow(VehicleState())
    val state: StateFlow<VehicleState> = _state.asStateFlow()

    private val _scan = MutableStateFlow(ScanState())
    val scan: StateFlow<ScanState> = _scan.asStateFlow()

    private val _scanHistory = MutableStateFlow(prefs.scanHistory())
    val scanHistory: StateFlow<List<String>> = _scanHistory.asStateFlow()

    private val _research = MutableStateFlow(ResearchState())
    val research: StateFlow<ResearchState> = _research.asStateFlow()

    /** Power state (ignition on/off), set from outside via [setPowered]. */
    private val _powered = MutableStateFlow(false)
    val powered: StateFlow<Boolean> = _powered.asStateFlow()

    /** Incremented by [showSplash]: shows the splash animation. */
    private val _splash = MutableStateFlow(0)
    val splash: StateFlow<Int> = _splash.asStateFlow()

    /**
     * StateFlow ignores equal values, so a counter lets every call emit a new value.
     */
    fun showSplash() { _splash.value++ }

    /** Technical details from the current source. */
    fun diagnostics(): String = source?.diagnostics().orEmpty()

    fun setPowered(value: Boolean) { _powered.value = value }

    private val _alert = MutableStateFlow<CoolantAlert?>(null)
    val alert: StateFlow<CoolantAlert?> = _alert.asStateFlow()

    /** Mileage counter for the oil reminder. */
    private val oilStore = OilStore(app)
    private val _oil = MutableStateFlow(oilStore.load())
    val oil: StateFlow<OilState> = _oil.asStateFlow()

    /** Diagnostic and maintenance messages below the visual coolant warning. */
    private val _notice = MutableStateFlow<Notice?>(null)
    val notice: StateFlow<Notice?> = _notice.asStateFlow()
    private val shownNotices = HashSet<String>()
    private val pendingNotices = ArrayDeque<Notice>()   // held back while ALERT is shown
    // Fraction of a metre carried over between samples, so slow driving is not lost.
    private var odoFraction = 0.0
    private var odoUnsavedM = 0L
    // State for the smart notices.
    private var wasLiveWithEngine = false
    private var lastMil = false
    private var lastDtcCount = 0
    private var lastEngineOn = false
    private var lowChargeSinceMs = 0L
    private var trimBadSinceMs = 0L
    // Coolant warning level with a hysteresis of 3 °C.
    private var coolantLevel = 0
    private var lastFanStage: Int? = null

    // Time of the last sample and the interval since, for integrating distance.
    private var lastSampleNs = 0L
    private var lastDt = 0f

    // Job-Handles: beim source-Wechsel abbrechen, sonst sammeln sich aktive Coroutinen.
    private var runJob: Job? = null
    private var collectJob: Job? = null
    private var researchJob: Job? = null

    private var source: VehicleSource? = null
    private var alarmJob: Job? = null
    private var noticeJob: Job? = null
    private var dismissedLevel = 0
    private var tripKm = 0f

    init {
        Tones.enabled = _settings.value.sounds
        restartSource()
    }

    /**
     * Cancels all jobs, picks the source (live adapter or demo) and resets the state.
     * Called from init and from `updateSettings()` when the demo mode or the device changes.
     *
     * `shownNotices`/`pendingNotices` are reset too: a notice held over from the previous
     * source would otherwise suppress the first warning of the new one.
     */
    fun restartSource() {
        // Cancel first, so the old source's jobs no longer write into the flows.
        runJob?.cancel()
        collectJob?.cancel()
        researchJob?.cancel()

        val s = _settings.value
        // Demo runs when demo mode is on or no device address is set.
        val adapter: VehicleSource = s.deviceAddress.takeIf { !s.demoMode }?.let {
            val mgr = getApplication<Application>()
                .getSystemService(BluetoothManager::class.java)
            // The Bluetooth adapter may be null if the service is unavailable.
            LiveSource(mgr?.adapter, it)
        } ?: DemoSource()
        source = adapter

        // Trip and the notice edge state start fresh for each source.
        tripKm = 0f
        lastSampleNs = 0L
        lastFanStage = null
        shownNotices.clear()
        _notice.value = null
        pendingNotices.clear()
        lastMil = false; lastDtcCount = 0; wasLiveWithEngine = false
        _scan.value = ScanState()

        runJob = viewModelScope.launch { adapter.run() }
        collectJob = viewModelScope.launch { adapter.state.collect { onSample(it) } }
        researchJob = viewModelScope.launch {
            // collectLatest drops a pending research update when a newer one arrives.
            adapter.research.collectLatest { _research.value = it }
        }
    }

    private fun onSample(v: VehicleState) {
        // Trip distance from the speed over the time since the last sample.
        val now = System.nanoTime()
        if (lastSampleNs != 0L) {
            // The interval is capped at 1 s, so a long gap (reconnect, paused stream) adds no
            // distance jump. For example, 90 km/h over 0.5 s adds 90 × 0.5 / 3600 = 0.0125 km.
            lastDt = ((now - lastSampleNs) / 1.0e9f).coerceIn(0f, 1f)
            tripKm += (v.speedKmh ?: 0f) * lastDt / 3600f
        }
        lastSampleNs = now
        // Must run after lastDt is updated above, because the odometer uses the same interval.
        addOdometer(v)

        val c = v.coolantC
        if (c != null) {
            // Hysteresis of 3 °C: level 2 starts at 110 °C and holds down to 107 °C, level 1
            // starts at 105 °C and holds down to 102 °C. For example, 108 °C stays level 2 after
            // an overheat, but is only level 1 when coming up from cooler readings.
            val next = when {
                c >= 110f -> 2
                coolantLevel == 2 && c >= 107f -> 2
                c >= 105f -> 1
                coolantLevel >= 1 && c >= 102f -> 1
                else -> 0
            }
            coolantLevel = next
            onCoolantLevel(next, c)
        }

        // When the electric fan switches on/off, sound it. A change only counts when both
        // readings are known (skips the null start after boot or a reconnect).
        val fan = v.fanStage
        val prev = lastFanStage
        if (fan != null && prev != null) {
            if (prev == 0 && fan > 0) Tones.play(Tones.Kind.FanOn)
            if (prev > 0 && fan == 0) Tones.play(Tones.Kind.FanOff)
            // A step from stage 1 to 2 plays FanOn again; a step from 2 to 1 plays nothing.
            if (prev == 1 && fan == 2) Tones.play(Tones.Kind.FanOn)   // second fan stage kicking in
        }
        lastFanStage = fan
        _state.value = v.copy(tripKm = tripKm, coolantLevel = coolantLevel)
        checkNotices(v)
    }

    /** Raise a notice unless it was already shown in this drive (never nag). */
    private fun raise(n: Notice) {
        if (n.id in shownNotices) return
        // The id is marked even when the notice is only queued, so repeated raises while waiting
        // add nothing.
        shownNotices += n.id
        // Never speak two messages at once: the coolant ALERT takes priority.
        if (_alert.value != null) pendingNotices += n else show(n)
    }

    private fun show(n: Notice) {
        _notice.value = n
        Tones.play(Tones.Kind.Notice)
        noticeJob?.cancel()
        if (n.autoDismissSec > 0) noticeJob = viewModelScope.launch {
            delay(n.autoDismissSec * 1000L)
            // Only if the same notice is still on screen (not a replacement):
            if (_notice.value?.id == n.id) dismissNotice()
        }
    }

    /**
     * Re-arms a condition when it has cleared.
     * Does not remove a notice that has meanwhile been *replaced*.
     */
    private fun clear(id: String) {
        shownNotices.remove(id)
        if (_notice.value?.id == id) _notice.value = null
    }

    fun dismissNotice() {
        // Pop next notice into view (e.g. oil reminder queued behind the alert).
        _notice.value = pendingNotices.removeFirstOrNull()
    }

    /** Mileage counter + reminder. Only counts during the live connection. */
    private fun addOdometer(v: VehicleState) {
        // Demo and disconnected samples never add mileage.
        if (v.connection != ConnectionState.Live) return
        val o = _oil.value
        if (!o.setUp) return
        val kmh = v.speedKmh ?: return
        // This is in metres: km/h ÷ 3.6 × seconds. For example, 50 km/h over 0.2 s gives 2.78 m; 2
        // m are counted and 0.78 m carry over to the next sample.
        odoFraction += kmh / 3.6 * lastDt
        val add = odoFraction.toLong()
        if (add <= 0) return
        odoFraction -= add
        odoUnsavedM += add
        val next = o.copy(odoMeters = o.odoMeters + add)
        _oil.value = next
        // Write rarely (every 100 m); always when the engine is off.
        if (odoUnsavedM >= 100 || !v.engineOn) {
            oilStore.save(next)
            odoUnsavedM = 0
        }
        // Heads-up at 500 km and again at 100 km: once each, then not again.
        if (next.remainingKm in 1..500 && next.soonStage < 1 ||
            next.remainingKm in 1..100 && next.soonStage < 2) checkOil()
    }

    private fun saveOil(o: OilState) { _oil.value = o; oilStore.save(o) }

    /** Raises the oil notice that applies: setup, change due, change soon or level check. */
    private fun checkOil() {
        val o = _oil.value
        when {
            !o.setUp -> raise(Notice(
                "oilsetup", 0,
                "SET UP OIL SERVICE",
                "Enter the car's odometer and your last oil change once. " +
                    "The app then counts the kilometres and reminds you in time.",
                NoticeAction.OpenOil, 12,
            ))
            o.due -> {
                // Removing the id lets raise show it again on every check while the change is due.
                shownNotices -= "oildue"   // remind on every check while due
                // The heads-ups are moot once due; marking them done stops addOdometer from
                // checking again on every sample.
                saveOil(o.copy(soonStage = 2))
                val why = if (o.dueByKm) {
                    // A negative remainingKm means the change is overdue.
                    val over = -o.remainingKm
                    if (over > 0)
                        "The oil change was due ${fmtKm(over)} km ago, at ${fmtKm(o.nextChangeKm)} km."
                    else
                        "The oil change is due now (every ${fmtKm(o.intervalKm.toLong())} km)."
                } else "The last oil change was ${o.daysSinceChange / 30} months ago. " +
                    "Oil ages even with few kilometres: change it once a year."
                raise(Notice("oildue", 1, "OIL CHANGE DUE", why,
                    NoticeAction.OpenOil, autoDismissSec = 10))
            }
            o.remainingKm <= 100 && o.soonStage < 2 -> {
                saveOil(o.copy(soonStage = 2))
                raise(Notice("oilsoon2", 0, "OIL CHANGE SOON",
                    "Only ${fmtKm(o.remainingKm)} km left until the oil change " +
                        "at ${fmtKm(o.nextChangeKm)} km.", autoDismissSec = 12))
            }
            o.remainingKm <= 500 && o.soonStage < 1 -> {
                saveOil(o.copy(soonStage = 1))
                raise(Notice("oilsoon1", 0, "OIL CHANGE SOON",
                    "${fmtKm(o.remainingKm)} km left until the oil change " +
                        "at ${fmtKm(o.nextChangeKm)} km. Time to book it.", autoDismissSec = 12))
            }
            o.levelCheckDue -> {
                shownNotices -= "oillevel"
                raise(Notice("oillevel", 0, "CHECK OIL LEVEL",
                    "${fmtKm(o.odoKm - o.levelCheckedAtKm)} km since the last check. " +
                        "With the engine off and the car level, check the dipstick: " +
                        "the oil should be between MIN and MAX.", NoticeAction.OilLevelChecked,
                    autoDismissSec = 15))
            }
        }
    }

    /**
     * German grouping: 12345 becomes "12.345".
     */
    private fun fmtKm(km: Long) = String.format(Locale.GERMANY, "%,d", km)

    /** Corrects the mileage / enters the last oil change. */
    fun updateOil(odometerKm: Long?, changedAtKm: Long?, intervalKm: Int?) {
        var o = _oil.value
        // The carried fraction belongs to the old count, so it is dropped.
        odometerKm?.let { o = o.copy(odoMeters = it * 1000); odoFraction = 0.0 }
        changedAtKm?.let { atKm ->
            if (atKm != o.changedAtKm)   // a fresh value re-arms the notice
                // A first date is kept once set; soonStage 0 allows the 500 km and 100 km
                // heads-ups again.
                o = o.copy(changedAtKm = atKm,
                    changedAtMs = if (o.changedAtMs == 0L) System.currentTimeMillis()
                                  else o.changedAtMs,
                    soonStage = 0)
        }
        intervalKm?.let { iv ->
            if (iv != o.intervalKm) o = o.copy(intervalKm = iv, soonStage = 0)
        }
        // First completion arms the service tracking in one go (mileage + last change).
        if (!o.setUp && odometerKm != null && changedAtKm != null)
            o = o.copy(setUp = true,
                changedAtMs = if (o.changedAtMs == 0L) System.currentTimeMillis()
                              else o.changedAtMs,
                levelCheckedAtKm = odometerKm)
        saveOil(o)
        clear("oildue"); clear("oilsetup")
    }

    /** Records that the oil was just changed at [atKm]. */
    fun oilChanged(atKm: Long) {
        val o = _oil.value
        val now = System.currentTimeMillis()
        // maxOf keeps the odometer from moving back when the change is entered at a lower mileage.
        saveOil(o.copy(odoMeters = maxOf(o.odoMeters, atKm * 1000), changedAtKm = atKm,
            changedAtMs = now, levelCheckedAtKm = atKm, soonStage = 0))
        clear("oildue")
        Tones.play(Tones.Kind.Resolved)
    }

    fun oilLevelChecked() {
        val o = _oil.value
        saveOil(o.copy(levelCheckedAtKm = o.odoKm))
        clear("oillevel")
    }

    /**
     * Smart maintenance/diagnostic notices. Some conditions must hold for a while
     * (no sign for a one-second sensor blink); each fires once and re-arms when
     * healthy again.
     */
    private fun checkNotices(v: VehicleState) {
        val live = v.connection == ConnectionState.Live
        val nowMs = System.currentTimeMillis()
        // Only true if the last live sample had the engine on and more than 5 km/h, so a drop at a
        // standstill raises no link notice.
        if (live) wasLiveWithEngine = v.engineOn && (v.speedKmh ?: 0f) > 5f

        // OBD link dropped while driving: give a passive reminder instead of silence.
        if (!live && wasLiveWithEngine && v.connection != ConnectionState.Demo) {
            wasLiveWithEngine = false
            raise(Notice("link", 1, "OBD CONNECTION LOST",
                "The app lost contact with the OBDLink adapter. It reconnects automatically."))
        }
        if (live) clear("link")
        // Everything below needs live data; while not live, lastEngineOn and the timers keep their
        // old values.
        if (!live) return

        // Engine start: check the oil service.
        val justStarted = v.engineOn && !lastEngineOn
        lastEngineOn = v.engineOn
        if (justStarted) checkOil()

        // Check engine light lit (rising edge) or a newly stored fault code.
        val malfunctionNew = (v.milOn && !lastMil) || v.storedDtcCount > lastDtcCount
        if (malfunctionNew) {
            shownNotices -= "mil"   // re-arm for each new fault
            val n = v.storedDtcCount
            raise(Notice("mil", 2, "CHECK ENGINE",
                if (n > 0) "The engine computer has stored $n fault code" +
                    "${if (n == 1) "" else "s"}. Tap SCAN to see what ${if (n == 1) "it means"
                    else "they mean"}." else
                    "The engine warning light is on. Tap SCAN to see the details.",
                NoticeAction.OpenScan))
        }
        lastMil = v.milOn
        lastDtcCount = v.storedDtcCount

        // Charging voltage low for 30 s with the engine running: alternator trouble.
        val bv = v.batteryV
        // The timer starts with the first low reading and only raises after more than 30 s of
        // continuous low charge.
        if (v.engineOn && bv != null && bv < 12.9f) {
            if (lowChargeSinceMs == 0L) lowChargeSinceMs = nowMs
            if (nowMs - lowChargeSinceMs > 30_000)
                raise(Notice("charge", 2, "BATTERY NOT CHARGING",
                    "Only %.1f V with the engine running (normal 13.8–14.6 V). The alternator may not be charging.".format(Locale.US, bv)))
        } else {
            lowChargeSinceMs = 0L
            // Re-arms only above 13.4 V, so readings between 12.9 and 13.4 V neither raise nor
            // clear.
            if (bv != null && bv > 13.4f) clear("charge")
        }

        // Weak battery while the engine is off: warn before a no-start.
        if (!v.engineOn && bv != null && bv < 11.9f && bv > 8f)
            raise(Notice("lowbat", 1, "BATTERY LOW",
                "Battery at %.1f V with the engine off. Start the engine soon or charge the battery.".format(Locale.US, bv)))
        // Re-arms above 12.3 V, with a gap to the 11.9 V trigger.
        if (bv != null && bv > 12.3f) clear("lowbat")

        // Fuel trims: on reached operating temperature, combined trim beyond ±20 %
        // over a minute = air leak (lean) or a sensor/injector fault (rich).
        val stftPct = v.stftPct; val ltftPct = v.ltftPct; val coolantC = v.coolantC
        // A missing coolant reading counts as cold.
        val warm = (coolantC ?: 0f) >= 75f
        val total = if (stftPct != null && ltftPct != null) stftPct + ltftPct else null
        // For example, STFT +12 % and LTFT +10 % give +22 %, which is over 20 % and counts as
        // lean. The notice re-arms only once the total is below 12 %.
        if (v.engineOn && warm && total != null && abs(total) > 20f) {
            if (trimBadSinceMs == 0L) trimBadSinceMs = nowMs
            if (nowMs - trimBadSinceMs > 60_000) {
                val why = if (total > 0) "The engine computer is correcting the fuel mixture by %+.0f %%. Often an air leak or a weak fuel supply. Have it checked soon."
                          else "The engine computer is correcting the fuel mixture by %+.0f %%. Often a leaking injector or a sensor fault. Have it checked soon."
                raise(Notice("trim",
                    1,
                    if (total > 0) "ENGINE RUNNING LEAN" else "ENGINE RUNNING RICH",
                    why.format(Locale.US, total)))
            }
        } else {
            trimBadSinceMs = 0L
            if (total != null && abs(total) < 12f) clear("trim")
        }

        // Stuck-open thermostat: well into a drive but never warm.
        val run = v.runTimeSec
        // 1200 s is 20 minutes of engine run time.
        if (v.engineOn && run != null && run > 1200 && coolantC != null && coolantC < 75f)
            raise(Notice("warmup", 1, "ENGINE NOT WARMING UP",
                "Coolant is only %.0f °C after %d minutes. The thermostat may be stuck open.".format(Locale.US, coolantC, run / 60)))
    }

    /**
     * Level 1 (>= 105 °C) plays one warning tone, level 2 (>= 110 °C) repeats the alarm
     * every 8 s. Once the user has dismissed a level, no new alarm for it before the
     * temperature has dropped back to level 0.
     */
    private fun onCoolantLevel(level: Int, c: Float) {
        if (level == 0) {
            dismissedLevel = 0
            alarmJob?.cancel()
            _alert.value = null
            return
        }
        val current = _alert.value
        // A new alert only appears when the level is above the dismissed one and differs from the
        // one shown. After dismissing level 1, a rise to level 2 still alarms.
        if (level > dismissedLevel && (current == null || current.level != level)) {
            _alert.value = CoolantAlert(level, c)
            alarmJob?.cancel()
            alarmJob = viewModelScope.launch {
                while (true) {
                    // Level 2 = actual overheat: alarm repeats continuously until you act.
                    // Level 1 = early warning: one gentle chime.
                    Tones.play(if (level == 2) Tones.Kind.Critical else Tones.Kind.Hot)
                    if (level != 2) break
                    delay(8_000)
                }
            }
        } else if (current != null) {
            // Same level: only the shown temperature is refreshed, and the running tone loop is
            // not restarted.
            _alert.value = current.copy(coolantC = c)
        }
    }

    /** Quittiert die aktuelle Warnung; wiederholt sich erst nach Abkuehlung unter den Grenzwert. */
    fun dismissAlert() {
        // Keeps the previous dismissed level when no alert is on screen.
        dismissedLevel = _alert.value?.level ?: dismissedLevel
        alarmJob?.cancel()
        _alert.value = null
        // A maintenance notice queued behind the alert now gets its turn (if none is
        // on screen yet).
        if (_notice.value == null) pendingNotices.removeFirstOrNull()?.let { show(it) }
    }

    fun updateSettings(newSettings: AppSettings) {
        val old = _settings.value
        prefs.save(newSettings)
        _settings.value = newSettings
        Tones.enabled = newSettings.sounds

        // Nur bei einer Verbindungsänderung den Collector neu starten.
        if (old.demoMode != newSettings.demoMode ||
            old.deviceAddress != newSettings.deviceAddress
        ) restartSource()
    }

    /** Startet einen Fehlerspeicher-Scan (On-Demand, nicht parallel zu einem laufenden Scan). */
    fun startScan() {
        val adapter = source ?: return
        // Only one scan at a time.
        if (_scan.value.running) return
        viewModelScope.launch {
            _scan.value = ScanState(running = true)
            try {
                val report = adapter.scan { steps ->
                    _scan.value = _scan.value.copy(steps = steps)
                }
                _scan.value = _scan.value.copy(running = false, report = report)
                // The stamp has no year.
                val stamp = SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY)
                    .format(Date(report.timeMs))
                val verdict = when {
                    !report.trusted -> "no answer from the car"
                    report.dtcs.isEmpty() -> "no faults"
                    else -> report.dtcs.joinToString(", ") { it.code }
                }
                prefs.addScanHistory("$stamp · $verdict")
                _scanHistory.value = prefs.scanHistory()
                Tones.play(if (report.trusted && report.dtcs.isEmpty())
                    Tones.Kind.ScanOk else Tones.Kind.ScanFault)
            } catch (e: Exception) {
                // A null exception message falls back to a fixed text.
                _scan.value = _scan.value.copy(running = false, error = e.message ?: "Scan failed")
            }
        }
    }

    /** Setzt den Fehlerspeicher zurueck und scannt zur Bestaetigung erneut. */
    fun clearFaults() {
        val adapter = source ?: return
        viewModelScope.launch {
            // An exception counts as not confirmed.
            val cleared = try { adapter.clearFaults() } catch (e: Exception) { false }
            if (cleared) startScan()
            else _scan.value = _scan.value.copy(error = "The car did not confirm clearing")
        }
    }

    /** Startet/stoppt die Datenaufzeichnung. */
    fun startResearch() {
        val dir = File(getApplication<Application>().filesDir, "research")
        source?.startResearch(dir)
    }

    fun stopResearch() { source?.stopResearch() }

    /** Loest einen Fan-Marker in der Aufzeichnung aus. */
    fun markFan(on: Boolean) { source?.markFan(on) }
}
