package de.weldavio.u515.obd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import de.weldavio.u515.data.Battery
import de.weldavio.u515.data.ConnectionState
import de.weldavio.u515.data.ResearchState
import de.weldavio.u515.data.ScanReport
import de.weldavio.u515.data.ScanStep
import de.weldavio.u515.data.VehicleSource
import de.weldavio.u515.data.VehicleState
import de.weldavio.u515.obd.scan as scanReport
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The real car: an ELM327-style adapter paired over Bluetooth at [address]. [run] connects,
 * sets the adapter up and polls the Mode 01 PIDs the car supports; it reconnects by itself
 * until cancelled.
 */
class LiveSource(
    private val adapter: BluetoothAdapter?,
    private val address: String,
) : VehicleSource {

    internal val _state = MutableStateFlow(VehicleState())
    override val state: StateFlow<VehicleState> = _state.asStateFlow()

    /** Set while connected. */
    @Volatile
    internal var link: ElmLink? = null

    /** Every adapter exchange runs under it, so the poll, the scan and research never interleave. */
    internal val mutex = Mutex()

    /** ATDP text; CAN when it contains "CAN" or "15765". */
    @Volatile
    internal var protocol: String = ""

    /** The scope of [run] while it runs (research launches its loop in it). */
    @Volatile
    internal var runScope: CoroutineScope? = null

    @Volatile
    private var identity = ""

    @Volatile
    private var supported: Set<Int> = emptySet()

    private val exchanges = ArrayDeque<String>()

    private val recorder = ResearchRecorder(this)
    override val research: StateFlow<ResearchState> get() = recorder.state
    override fun startResearch(outputDir: File) = recorder.start(outputDir)
    override fun stopResearch() = recorder.stop()
    override fun markFan(on: Boolean) = recorder.mark(on)

    /** Keeps the last exchanges for [diagnostics] and feeds the research trace. */
    internal fun log(cmd: String, reply: String) {
        val line = "$cmd → ${reply.replace('\r', ' ').replace('\n', ' ').trim()}"
        synchronized(exchanges) {
            exchanges.addLast(line)
            while (exchanges.size > MAX_EXCHANGES) exchanges.removeFirst()
        }
        recorder.trace(line)
    }

    /** One exchange on the current link, off the caller's thread, logged. */
    private suspend fun ask(cmd: String, timeoutMs: Long = 1500): String {
        val l = link ?: throw IOException("Not connected")
        val reply = withContext(Dispatchers.IO) { l.command(cmd, timeoutMs) }
        log(cmd, reply)
        return reply
    }

    // The whole job runs on Dispatchers.IO: the exchanges block, and its pauses then keep real
    // time wherever the caller runs.
    override suspend fun run() = withContext(Dispatchers.IO) {
        runScope = this
        try {
            while (isActive) {
                session()
                delay(RETRY_MS)
            }
        } finally {
            runScope = null
        }
    }

    /** One connection from Connecting to its end, on Dispatchers.IO; the socket is closed on every exit. */
    @SuppressLint("MissingPermission")
    private suspend fun session() {
        _state.value = VehicleState(connection = ConnectionState.Connecting, message = "Connecting to $address")
        var socket: BluetoothSocket? = null
        var wasLive = false
        try {
            val bt = adapter ?: throw IOException("Bluetooth is not available on this device")
            val s = bt.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT)
            socket = s
            s.connect()
            link = ElmLink(s.inputStream, s.outputStream)
            _state.value = VehicleState(connection = ConnectionState.Initializing, message = "Setting up the adapter")
            mutex.withLock { setUpAdapter() }
            if (supported.isEmpty()) throw IOException("The car does not answer. Ignition on?")
            wasLive = true
            poll()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = VehicleState(
                connection = if (wasLive) ConnectionState.Disconnected else ConnectionState.Error,
                message = (if (wasLive) "Connection lost: " else "No connection: ") +
                    (e.message ?: e.javaClass.simpleName),
            )
        } finally {
            link = null
            runCatching { socket?.close() }
        }
    }

    /**
     * The Initializing set-up: reset, echo off, automatic protocol, then the protocol and the
     * supported PIDs. Call it under [mutex] (research calls it to restore the adapter).
     */
    internal suspend fun setUpAdapter() {
        identity = ask("ATZ", 4000).lines().lastOrNull { it.isNotBlank() }.orEmpty().trim()
        for (c in listOf("ATE0", "ATL0", "ATSP0")) ask(c)
        // The first request searches the protocol, which takes a few seconds.
        val found = HashSet<Int>()
        for (base in listOf(0x00, 0x20, 0x40)) {
            // Each bitmap's last bit says whether the next bitmap exists.
            if (base != 0 && base !in found) break
            val bitmap = Obd.parseMode01(Obd.bytes(ask("01%02X".format(base), 8000)))[base] ?: break
            found += Obd.supportedFromBitmap(base, bitmap)
        }
        supported = found
        protocol = ask("ATDP")
    }

    /** Live: polls the supported PIDs until the link fails or the job is cancelled. */
    private suspend fun poll() {
        val pids = Obd.pidLength.keys.filter { it in supported && it % 0x20 != 0 }.sorted()
        val can = "CAN" in protocol || "15765" in protocol
        // CAN takes up to six PIDs in one request; the other protocols one each.
        val batches = pids.chunked(if (can) 6 else 1)
        var soc: Float? = null
        while (currentCoroutineContext().isActive) {
            val v = HashMap<Int, List<Int>>()
            for (batch in batches) {
                val cmd = "01" + batch.joinToString("") { "%02X".format(it) }
                v += mutex.withLock { Obd.parseMode01(Obd.bytes(ask(cmd))) }
            }
            // Without PID 42 the adapter measures the battery at its own supply pin ("12.6V").
            val atrv = if (0x42 in v) null else {
                mutex.withLock { ask("ATRV") }.filter { it.isDigit() || it == '.' }.toFloatOrNull()
            }
            fun a(pid: Int) = v[pid]?.get(0)?.toFloat()
            fun ab(pid: Int) = v[pid]?.let { it[0] * 256f + it[1] }
            val rpm = ab(0x0C)?.div(4f)
            val engineOn = (rpm ?: 0f) > 0f
            val batteryV = ab(0x42)?.div(1000f) ?: atrv
            // Resting voltage only tells the charge with the engine off; the value is kept while it runs.
            if (!engineOn && batteryV != null) soc = Battery.socFromRestVoltage(batteryV)
            val status = v[0x01]?.get(0)
            _state.value = VehicleState(
                connection = ConnectionState.Live,
                engineOn = engineOn,
                speedKmh = a(0x0D),
                rpm = rpm,
                loadPct = a(0x04)?.times(100f / 255f),
                coolantC = a(0x05)?.minus(40f),
                intakeAirC = a(0x0F)?.minus(40f),
                manifoldKpa = a(0x0B),
                ambientC = a(0x46)?.minus(40f),
                baroKpa = a(0x33),
                runTimeSec = ab(0x1F)?.toInt(),
                batteryV = batteryV,
                socPct = soc,
                milOn = status != null && status and 0x80 != 0,
                storedDtcCount = (status ?: 0) and 0x7F,
                stftPct = a(0x06)?.let { (it - 128f) * 100f / 128f },
                ltftPct = a(0x07)?.let { (it - 128f) * 100f / 128f },
                timingDeg = a(0x0E)?.let { it / 2f - 64f },
                throttlePct = a(0x11)?.times(100f / 255f),
                lambda = ab(0x34)?.times(2f / 65536f),
                o2RearV = a(0x15)?.div(200f),
                // Fuel system status 2 is closed loop, 16 closed loop with a fault in the feedback.
                closedLoop = v[0x03]?.get(0)?.let { it and 0x12 != 0 },
            )
            delay(POLL_PAUSE_MS)
        }
    }

    // Blocking exchanges run on Dispatchers.IO, so the caller's thread (the UI) never waits on the car.
    override suspend fun scan(onSteps: (List<ScanStep>) -> Unit): ScanReport =
        withContext(Dispatchers.IO) { scanReport(onSteps) }

    /** Mode 04; true only on the positive reply (44). */
    override suspend fun clearFaults(): Boolean {
        if (link == null) return false
        return mutex.withLock { Obd.bytes(ask("04", 5000)).firstOrNull() == 0x44 }
    }

    override fun diagnostics(): String {
        val last = synchronized(exchanges) { exchanges.toList() }
        return buildString {
            appendLine("Adapter: $address${if (identity.isNotEmpty()) " · $identity" else ""}")
            appendLine("Connection: ${_state.value.connection}${_state.value.message?.let { " · $it" } ?: ""}")
            appendLine("Protocol: ${protocol.ifEmpty { "-" }}")
            appendLine("Supported PIDs: ${supported.sorted().joinToString(" ") { "%02X".format(it) }.ifEmpty { "-" }}")
            appendLine("Last exchanges:")
            last.forEach { appendLine("  $it") }
        }.trimEnd()
    }

    private companion object {
        /** Serial port profile, the service an OBD adapter offers. */
        val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        const val RETRY_MS = 2_000L
        const val POLL_PAUSE_MS = 100L
        const val MAX_EXCHANGES = 20
    }
}
