package de.weldavio.u515.sim

import android.os.SystemClock
import de.weldavio.u515.data.ConnectionState
import de.weldavio.u515.data.Monitor
import de.weldavio.u515.data.ResearchState
import de.weldavio.u515.data.ScanReport
import de.weldavio.u515.data.ScanStep
import de.weldavio.u515.data.StepStatus
import de.weldavio.u515.data.VehicleSource
import de.weldavio.u515.data.VehicleState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.exp
import kotlin.math.sin

/**
 * Simulated, time-scripted drive for UI demos and development without a car.
 * Plays one looping drive (~50 s): idle -> acceleration through the gears ->
 * fast run -> slow down -> cruise -> coast to a stop -> idle. RPM follows gear
 * ratios, MAP follows load, coolant follows a curve with fan hysteresis,
 * charging follows the engine phase.
 */
class DemoSource : VehicleSource {

    private val _state = MutableStateFlow(
        VehicleState(connection = ConnectionState.Demo)
    )
    override val state: StateFlow<VehicleState> = _state.asStateFlow()

    private val _research = MutableStateFlow(
        ResearchState(phase = "Fan research needs the real car: choose your OBDLink adapter in Settings.")
    )
    override val research: StateFlow<ResearchState> = _research.asStateFlow()

    // (time_s, speed_kmh) keys of the looping drive.
    private val speedKeys = listOf(
        0f to 0f, 3f to 0f,                       // idle
        5.4f to 28f, 7.9f to 52f, 10.6f to 78f, 13.6f to 104f,  // accelerate
        19f to 118f,
        24.5f to 162f,                             // fast run
        28.5f to 166f, 34.5f to 62f,               // hold + slow down
        40f to 60f, 44f to 0f,                     // cruise + coast to a stop
        50f to 0f,                                 // idle
    )

    // (time_s, coolant_c) keys of the looping drive.
    private val coolKeys = listOf(
        0f to 88f, 14f to 90.2f, 17f to 93.4f, 20f to 94.6f, 23.5f to 99.4f,
        26.5f to 103.4f, 29f to 104.6f, 32.5f to 100.8f, 35.5f to 97.4f,
        42f to 95.6f, 50f to 92f,
    )

    // km/h per 1000 rpm in each gear.
    private val kmhPer1000 = floatArrayOf(7.6f, 13.6f, 20.2f, 27.1f, 33.4f)
    // Speeds (km/h) at which to shift up from / down to gears 1..4.
    private val shiftUp = floatArrayOf(30f, 55f, 80f, 106f)
    private val shiftDown = floatArrayOf(18f, 38f, 62f, 88f)

    // Smoothstep interpolation between the keys around t.
    private fun lerpKeys(keys: List<Pair<Float, Float>>, t: Float): Float {
        // Keys must be sorted by time; t outside the keys holds the end value. A repeated time
        // cannot divide by zero, because an earlier key already returned.
        if (t <= keys.first().first) return keys.first().second
        for (i in 1 until keys.size) {
            if (t <= keys[i].first) {
                val (t0, v0) = keys[i - 1]; val (t1, v1) = keys[i]
                val u = (t - t0) / (t1 - t0)
                // Smoothstep 3u² − 2u³ has zero slope at each key (u = 0.5 gives 0.5), so speed
                // eases in and out and accel is near 0 at every key.
                val e = u * u * (3 - 2 * u)
                return v0 + (v1 - v0) * e
            }
        }
        return keys.last().second
    }

    override suspend fun run() {
        val loopLen = 50f
        val engineStartAt = 1.2f
        val t0 = SystemClock.elapsedRealtime()
        var gear = 1
        var rpm = 0f
        var map = 101f
        var fanStage = 0
        var prevV = 0f
        var lastT = 0f
        var volt = 12.6f
        var cycleStart = 0f

        while (currentCoroutineContext().isActive) {
            val now = SystemClock.elapsedRealtime()
            val total = (now - t0) / 1000f
            var t = total - cycleStart
            if (t > loopLen) {
                // Loop again from 2 s after engine start, skipping the cranking.
                cycleStart = total - engineStartAt - 2f
                // With engineStartAt 1.2 this sets cycleStart to total minus 3.2, so t restarts at
                // 3.2 s. That is past the cranking window (t < 1.55), so engineOn stays true and
                // the start surge is not replayed.
                t = total - cycleStart
            }
            // Clamped so the first frame or a stalled frame cannot make the lag filters jump or
            // blow up accel. The upper bound of 0.2 s limits any one-frame jump.
            val dt = (total - lastT).coerceIn(0f, 0.2f)
            lastT = total

            val v = lerpKeys(speedKeys, t)
            // Units are km/h per second, and the MAP and fuel thresholds are read in these units.
            // With dt of 0 (first frame) accel is 0 instead of a division by zero.
            val accel = if (dt > 0f) (v - prevV) / dt else 0f
            prevV = v
            val engineOn = t >= engineStartAt

            // RPM: geared to speed, 90 ms exponential lag.
            val rpmTarget: Float
            if (!engineOn) rpmTarget = 0f
            else if (t < engineStartAt + 0.35f) rpmTarget = 260f // cranking
            else {
                // Starts at 1300 right after cranking and decays toward 850.
                val idle = 850f + 450f * exp(-(t - engineStartAt - 0.35f) * 1.6f)
                if (v < 1f) { gear = 1; rpmTarget = idle }
                else {
                    // Up and down thresholds differ, which stops gear hunting. After an upshift at
                    // 31 km/h into 2nd, the downshift threshold is 18, so both checks in one frame
                    // cannot bounce. Gear changes at most one step per direction per frame.
                    if (gear < 5 && v > shiftUp[gear - 1]) gear++
                    if (gear > 1 && v < shiftDown[gear - 2]) gear--
                    rpmTarget = maxOf(idle, v / kmhPer1000[gear - 1] * 1000f)
                }
            }
            // Frame-rate independent lag. At dt 0.033 it closes 1 − e^(−0.37) ≈ 31% of the gap per
            // frame.
            rpm += (rpmTarget - rpm) * (1f - exp(-dt / 0.09f))

            // Fan hysteresis off the coolant curve.
            val cool = lerpKeys(coolKeys, t)
            // Checks run in order, so one frame can go 0→1→2 at 99 °C or 2→1→0 below 90 °C. The
            // band between 97.5 and 99 keeps stage 2 from flickering.
            if (fanStage == 0 && cool >= 93f) fanStage = 1
            if (fanStage == 1 && cool >= 99f) fanStage = 2
            if (fanStage == 2 && cool < 97.5f) fanStage = 1
            if (fanStage == 1 && cool < 90f) fanStage = 0

            // MAP: load estimate -> target, 250 ms lag.
            val mapTarget = when {
                !engineOn -> 101f
                v < 1f -> 33f                                   // idle vacuum
                accel > 3f -> 92f                               // hard accel, near WOT
                accel > 0.6f -> 62f + v * 0.08f                 // pull
                accel < -2f -> 24f                              // engine-brake vacuum
                else -> 38f + v * 0.12f                         // cruise
            }
            map += (mapTarget - map) * (1f - exp(-dt / 0.25f))

            // Charging: battery voltage and current by engine phase, 80 ms lag.
            val voltTarget: Float
            val amps: Float
            if (!engineOn) { voltTarget = 12.62f; amps = -2.1f }
            else if (t < engineStartAt + 0.35f) { voltTarget = 10.4f; amps = -138f } // start surge
            else {
                val s = t - engineStartAt - 0.35f
                voltTarget = 14.12f + 0.18f * exp(-s * 0.8f)                // settle after start
                amps = 5.8f + 16f * exp(-s * 0.12f)                          // settle across the drive
            }
            volt += (voltTarget - volt) * (1f - exp(-dt / 0.08f))

            _state.value = VehicleState(
                connection = ConnectionState.Demo,
                engineOn = engineOn,
                speedKmh = v,
                rpm = rpm,
                throttlePct = ((map - 20f) / 80f * 100f).coerceIn(0f, 100f),
                coolantC = cool,
                intakeAirC = 18f + 3.5f * exp(-((t - 6f) / 4f) * ((t - 6f) / 4f)) -
                        minOf(4f, v / 40f),
                manifoldKpa = map,
                ambientC = 9f,
                baroKpa = 101.2f,
                stftPct = if (engineOn) 0.8f + sin(total * 0.9f) * 1.5f else null,
                ltftPct = if (engineOn) -3.1f else null,
                timingDeg = if (engineOn) {
                    (if (v < 1f) 12f else 18f + (rpm - 1500f) / 300f - (map - 40f) / 6f)
                        .coerceIn(-5f, 40f)
                } else null,
                loadPct = if (engineOn) ((map - 33f) * 1.1f + 13f).coerceIn(12f, 95f) else 13f,
                lambda = if (engineOn) {
                    // The coolant curve never drops below 88, so in this script only accel > 3
                    // triggers the rich lambda and open loop.
                    if (cool < 60f || accel > 3f) 0.92f else 1.0f + sin(total * 6f) * 0.012f
                } else null,
                o2RearV = if (engineOn) 0.66f else null,
                closedLoop = if (engineOn) {
                    !(cool < 60f || accel > 3f)
                } else null,
                batteryV = volt,
                socPct = 92f,
                runTimeSec = if (engineOn) (t - engineStartAt).toInt() else 0,
                batteryA = amps,
                fanStage = fanStage,
            )
            // About 30 updates per second; delay also ends the loop on cancellation.
            delay(33)
        }
    }

    override suspend fun scan(onSteps: (List<ScanStep>) -> Unit): ScanReport {
        val plan = listOf(
            "link" to "Connect to engine computer",
            "status" to "Engine light and fault count",
            "stored" to "Stored fault codes",
            "pending" to "Pending fault codes",
            "permanent" to "Permanent fault codes",
            "monitors" to "Readiness monitors",
            "freeze" to "Freeze frame data",
        )
        // Index-aligned with plan; index 4 is "permanent", which is reported as Skipped.
        val details = listOf(
            "DEMO", "Engine light off · 0 stored", "None", "None",
            "Not supported by this car (older than 2010)", "All 6 complete", "None stored",
        )
        val steps = plan.map { ScanStep(it.first, it.second) }.toMutableList()
        // toList hands the callback a copy, not the list being changed in the loop.
        onSteps(steps.toList())
        for (i in steps.indices) {
            steps[i] = steps[i].copy(status = StepStatus.Running)
            onSteps(steps.toList())
            delay(450)
            steps[i] = steps[i].copy(status = if (i == 4) StepStatus.Skipped else StepStatus.Ok,
                detail = details[i])
            onSteps(steps.toList())
        }
        return ScanReport(
            timeMs = System.currentTimeMillis(),
            trusted = true,
            milOn = false,
            dtcs = emptyList(),
            monitors = listOf("Misfire", "Fuel system", "Components", "Catalyst",
                "Evaporative system", "O2 sensor").map { Monitor(it, true) },
            freezeDtc = null,
            freezeFrame = emptyList(),
            note = "Demo mode: simulated scan.",
        )
    }

    override fun diagnostics(): String =
        "Demo mode: simulated data, no adapter connected.\n" +
            "Choose your OBDLink adapter in Settings to read the car."

    override suspend fun clearFaults(): Boolean {
        delay(500)
        return true // simulated: pretend the car cleared its codes
    }
}
