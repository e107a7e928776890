// Stand-in for a device: the OBDLink adapter (ELM327 command set) with a SimCar behind it, used by
// tests. It is the peer of the app's Bluetooth socket under Robolectric and answers each command from
// the car's state.
package de.weldavio.u515.stubs

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * An ELM327-style adapter. [attach] pairs it the way Android's Bluetooth settings would and serves
 * the socket the app connects; a thread of its own reads each command up to CR and writes the reply
 * and the `>` prompt, honouring echo, linefeeds, spaces and headers as the app set them.
 */
class ElmAdapter(val car: SimCar) {
    val vw = VwEcu(car)

    // Adapter settings, kept across reconnects as a real adapter keeps them while powered.
    private var echo = true
    private var linefeeds = true
    private var spaces = true
    private var headers = false
    private var caf = true
    private var autoProtocol = true
    private var searched = false
    private var header = 0x7DF
    private var last = ""

    private var device: android.bluetooth.BluetoothDevice? = null

    @Volatile
    private var session: Session? = null

    /** Pairs the adapter as [name] at [address] and starts answering on the socket the app will connect. */
    fun attach(address: String = "00:11:22:33:44:55", name: String = "OBDLink MX+"): ElmAdapter {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val bt = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val d = bt.getRemoteDevice(address)
        shadowOf(d).setName(name)
        shadowOf(bt).setBondedDevices(setOf(d))
        device = d
        session = Session(d.createRfcommSocketToServiceRecord(SERIAL_PORT))
        return this
    }

    /** Ends the current connection (the app's read ends) and serves a fresh socket for the reconnect. */
    fun dropLink() {
        val old = session
        ShadowBluetoothDevice.reset()
        session = Session(device!!.createRfcommSocketToServiceRecord(SERIAL_PORT))
        old?.end()
    }

    /** Stops answering; the app's read ends. */
    fun close() {
        session?.end()
        session = null
    }

    private inner class Session(socket: BluetoothSocket) {
        private val sink: PipedInputStream = shadowOf(socket).outputStreamSink
        private val feeder: PipedOutputStream = shadowOf(socket).inputStreamFeeder

        @Volatile
        private var running = true

        init {
            thread(isDaemon = true, name = "elm-adapter-stub") { serve() }
        }

        private fun serve() {
            val line = StringBuilder()
            try {
                while (running) {
                    // Polled, so that end() stops the thread; a blocking read would wait for the app.
                    if (sink.available() == 0) {
                        Thread.sleep(2)
                        continue
                    }
                    val c = sink.read()
                    if (c != '\r'.code) {
                        line.append(c.toChar())
                        continue
                    }
                    val cmd = line.toString()
                    line.clear()
                    val out = synchronized(this@ElmAdapter) { respond(cmd) }
                    // Written from this thread: the pipe wants its writer alive while the app reads.
                    feeder.write(out.toByteArray(Charsets.US_ASCII))
                    feeder.flush()
                }
            } catch (_: java.io.IOException) {
                // The app closed its end.
            }
        }

        fun end() {
            running = false
            runCatching { feeder.close() }
        }
    }

    /** The full answer to one command line: echo, reply lines, blank line and prompt. */
    private fun respond(raw: String): String {
        val eol = if (linefeeds) "\r\n" else "\r"
        var cmd = raw.uppercase(Locale.US).replace(" ", "")
        // An empty line repeats the last command, as on an ELM327.
        if (cmd.isEmpty()) cmd = last else last = cmd
        val echoed = if (echo) raw + eol else ""
        val reply = if (cmd.startsWith("AT")) at(cmd.substring(2)) else data(cmd)
        return echoed + reply.joinToString(eol) + eol + eol + ">"
    }

    private fun at(c: String): List<String> {
        fun flag(prefix: String) = c == prefix + "1"
        return when {
            c == "Z" || c == "WS" || c == "D" -> {
                echo = true; linefeeds = true; spaces = true; headers = false; caf = true
                autoProtocol = true; searched = false; header = 0x7DF
                listOf(if (c == "D") "OK" else IDENTITY)
            }
            c == "I" -> listOf(IDENTITY)
            c.matches(Regex("[ELSH][01]")) -> {
                when (c[0]) {
                    'E' -> echo = flag("E")
                    'L' -> linefeeds = flag("L")
                    'S' -> spaces = flag("S")
                    else -> headers = flag("H")
                }
                listOf("OK")
            }
            c.matches(Regex("CAF[01]")) -> {
                caf = flag("CAF")
                listOf("OK")
            }
            c.matches(Regex("SH([0-9A-F]{3}|[0-9A-F]{6})")) -> {
                header = c.substring(2).toInt(16)
                listOf("OK")
            }
            c == "RV" -> listOf(String.format(Locale.US, "%.1fV", car.batteryV))
            c == "DP" -> listOf((if (autoProtocol) "AUTO, " else "") + car.protocol.title)
            c == "DPN" -> listOf((if (autoProtocol) "A" else "") + car.protocol.number)
            c.matches(Regex("SPA?[0-9A-C]")) -> {
                autoProtocol = c == "SP0" || c.startsWith("SPA")
                listOf("OK")
            }
            KNOWN.any { c.matches(it) } -> listOf("OK")
            else -> listOf("?")
        }
    }

    /** A hex data command: OBD for the engine computer, or VW traffic for [vw]. */
    private fun data(cmd: String): List<String> {
        if (cmd.length % 2 != 0 || !cmd.all { it in '0'..'9' || it in 'A'..'F' }) return listOf("?")
        val bytes = cmd.chunked(2).map { it.toInt(16) }
        val can = car.protocol == Protocol.CAN
        // The first OBD request after a reset searches the protocol, and says so.
        val searching = if (autoProtocol && !searched) listOf("SEARCHING...") else emptyList()
        searched = true
        if (can && header != 0x7DF && header != 0x7E0) {
            val frames = vw.onCanFrame(header, bytes)
            if (frames.isEmpty()) return listOf("NO DATA")
            return frames.map { (id, b) -> (if (headers) "%03X".format(id) + sep() else "") + hex(b) }
        }
        if (!can && bytes[0] in listOf(0x10, 0x1A, 0x21)) {
            val reply = vw.onKwp(bytes) ?: return listOf("NO DATA")
            return listOf(kLine(reply))
        }
        val reply = obd(bytes) ?: return searching + "NO DATA"
        return searching + if (can) canLines(reply) else kLineLines(reply)
    }

    private fun sep() = if (spaces) " " else ""

    private fun hex(b: List<Int>) = b.joinToString(sep()) { "%02X".format(it) }

    /**
     * ISO-TP as the ELM prints it: with automatic formatting and headers off one frame, or the
     * length line and numbered frames; otherwise the frames with their PCI bytes.
     */
    private fun canLines(msg: List<Int>): List<String> {
        val id = if (headers) "7E8" + sep() else ""
        val pci = headers || !caf
        if (msg.size <= 7) {
            return listOf(id + hex((if (pci) listOf(msg.size) else emptyList()) + msg))
        }
        // The last frame is printed with its padding; the length says where the message ends.
        val rest = msg.drop(6).chunked(7).map { it + List(7 - it.size) { PAD } }
        if (pci) {
            return listOf(id + hex(listOf(0x10 or (msg.size shr 8), msg.size and 0xFF) + msg.take(6))) +
                rest.mapIndexed { i, f -> id + hex(listOf(0x20 or ((i + 1) and 0x0F)) + f) }
        }
        return listOf("%03X".format(msg.size)) +
            (listOf(msg.take(6)) + rest).mapIndexed { i, f -> "%X:".format(i and 0x0F) + sep() + hex(f) }
    }

    /** K-Line replies: fault codes come three to a frame, each frame with its service byte. */
    private fun kLineLines(msg: List<Int>): List<String> {
        if (msg[0] !in listOf(0x43, 0x47, 0x4A)) return listOf(kLine(msg))
        val pairs = msg.drop(2).chunked(2)
        val frames = (if (pairs.isEmpty()) listOf(emptyList()) else pairs.chunked(3))
        return frames.map { f -> kLine(listOf(msg[0]) + f.flatten() + List(6 - 2 * f.size) { 0 }) }
    }

    /** One K-Line frame: with headers on, format byte, target, source and checksum around the data. */
    private fun kLine(data: List<Int>): String {
        if (!headers) return hex(data)
        val frame = listOf(0x80 or data.size, 0xF1, 0x10) + data
        return hex(frame + (frame.sum() and 0xFF))
    }

    /** The engine computer's answer to an OBD request, or null for no answer. */
    private fun obd(req: List<Int>): List<Int>? = when (req[0]) {
        0x01 -> {
            val parts = req.drop(1).mapNotNull { pid -> pidValue(pid)?.let { listOf(pid) + it } }
            if (parts.isEmpty()) null else listOf(0x41) + parts.flatten()
        }
        0x02 -> freezeValue(req.getOrNull(1) ?: -1)?.let { listOf(0x42, req[1], 0x00) + it }
        0x03 -> codes(0x43, car.stored)
        0x07 -> codes(0x47, car.pending)
        // Permanent codes came with CAN (2010 on); the older K-Line cars lack the service.
        0x0A -> if (car.protocol == Protocol.CAN) codes(0x4A, car.permanent) else null
        0x04 -> {
            car.stored.clear()
            car.pending.clear()
            car.freeze = null
            listOf(0x44)
        }
        else -> null
    }

    /** Service byte, count and two bytes per code (SAE J2012). */
    private fun codes(service: Int, list: List<String>): List<Int> =
        listOf(service, list.size) + list.flatMap { code ->
            val first = "PCBU".indexOf(code[0]) shl 6 or (code[1].digitToInt() shl 4) or code[2].digitToInt(16)
            listOf(first, code.substring(3).toInt(16))
        }

    private fun byte(v: Float) = v.roundToInt().coerceIn(0, 255)

    private fun word(v: Float) = v.roundToInt().coerceIn(0, 0xFFFF).let { listOf(it shr 8, it and 0xFF) }

    /** Mode 01 data bytes of [pid] from the car's state (SAE J1979 scaling), null if unsupported. */
    private fun pidValue(pid: Int): List<Int>? {
        if (pid % 0x20 == 0) return bitmap(pid)
        if (pid !in car.supportedPids) return null
        val c = car
        return when (pid) {
            // Engine light and stored count; misfire, fuel and component monitors complete;
            // catalyst, evaporative system, O2 sensor and heater present, evaporative not yet complete.
            0x01 -> listOf((if (c.milOn) 0x80 else 0) or c.stored.size, 0x07, 0x65, 0x04)
            0x03 -> listOf(if (c.closedLoop) 0x02 else 0x01, 0x00)
            0x04 -> listOf(byte(c.loadPct * 255f / 100f))
            0x05 -> listOf(byte(c.coolantC + 40f))
            0x06 -> listOf(byte(c.stftPct * 128f / 100f + 128f))
            0x07 -> listOf(byte(c.ltftPct * 128f / 100f + 128f))
            0x0B -> listOf(byte(c.mapKpa))
            0x0C -> word(c.rpm * 4f)
            0x0D -> listOf(byte(c.speedKmh))
            0x0E -> listOf(byte((c.timingDeg + 64f) * 2f))
            0x0F -> listOf(byte(c.intakeC + 40f))
            0x11 -> listOf(byte(c.throttlePct * 255f / 100f))
            0x13 -> listOf(0x03)
            0x15 -> listOf(byte(c.o2RearV * 200f), 0xFF)
            0x1C -> listOf(0x06)
            0x1F -> word(c.runTimeSec.toFloat())
            0x21 -> word(0f)
            0x33 -> listOf(byte(c.baroKpa))
            0x34 -> word(c.lambda * 32768f) + listOf(0x80, 0x00)
            0x42 -> word(c.batteryV * 1000f)
            0x46 -> listOf(byte(c.ambientC + 40f))
            else -> null
        }
    }

    /** Supported-PID bitmap for base..base+0x20; the last bit says whether the next bitmap exists. */
    private fun bitmap(base: Int): List<Int>? {
        val all = car.supportedPids
        if (base > 0 && all.none { it > base }) return null
        val b = IntArray(4)
        for (pid in base + 1..base + 0x20) {
            val has = if (pid == base + 0x20) all.any { it > pid } else pid in all
            if (has) b[(pid - base - 1) / 8] = b[(pid - base - 1) / 8] or (0x80 shr ((pid - base - 1) % 8))
        }
        return b.toList()
    }

    /** Mode 02 frame 0: the code that stored it (PID 02) and the values stored with it. */
    private fun freezeValue(pid: Int): List<Int>? {
        val f = car.freeze
        if (pid == 0x02) {
            if (f == null) return listOf(0, 0)
            return codes(0, listOf(f.dtc)).drop(2)
        }
        f ?: return null
        return when (pid) {
            0x04 -> listOf(byte(f.loadPct * 255f / 100f))
            0x05 -> listOf(byte(f.coolantC + 40f))
            0x0C -> word(f.rpm * 4f)
            0x0D -> listOf(byte(f.speedKmh))
            0x0F -> listOf(byte(f.intakeC + 40f))
            else -> null
        }
    }

    private companion object {
        val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        const val IDENTITY = "ELM327 v1.5"
        const val PAD = 0xAA

        /** Further AT commands the adapter knows; they change nothing here. */
        val KNOWN = listOf(
            "AL", "AR", "AT[0-2]", "CRA[0-9A-F]*", "CF[0-9A-F]+", "CM[0-9A-F]+", "CEA[0-9A-F]*",
            "CP[0-9A-F]{2}", "CSM[01]", "FI", "IB(10|48|96)", "IIA[0-9A-F]{2}", "KW[01]?", "M[01]", "PC",
            "R[01]", "SI", "ST[0-9A-F]{2}", "SW[0-9A-F]{2}", "V[01]", "WM[0-9A-F]+", "D[01]",
        ).map { Regex(it) }
    }
}
