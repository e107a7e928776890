// Stand-in for a device: the simulated car behind the OBDLink adapter stand-in (ElmAdapter), used by
// tests. Tests set its values, and may change them while it runs; the adapter computes every reply
// from them.
package de.weldavio.u515.stubs

import java.util.concurrent.CopyOnWriteArrayList

/** The bus the car speaks, with the adapter's protocol number and name as ATDPN/ATDP give them. */
enum class Protocol(val number: String, val title: String) {
    /** ISO 15765-4 CAN, 11 bit ids, 500 kbit/s. */
    CAN("6", "ISO 15765-4 (CAN 11/500)"),

    /** ISO 14230-4 KWP2000 with fast init (K-Line). */
    KLINE("5", "ISO 14230-4 (KWP FAST)"),
}

/** The values the engine computer stored with the code that set the freeze frame. */
data class FreezeFrame(
    val dtc: String,
    val coolantC: Float,
    val rpm: Float,
    val speedKmh: Float,
    val loadPct: Float,
    val intakeC: Float,
)

/** The car's state; a warm engine at idle until a test changes it. */
class SimCar(
    @Volatile var protocol: Protocol = Protocol.CAN,
) {
    @Volatile var speedKmh = 0f
    @Volatile var rpm = 820f
        set(value) = synchronized(this) { tick(); field = value }
    @Volatile var coolantC = 90f
    @Volatile var loadPct = 22f
    @Volatile var intakeC = 25f
    @Volatile var mapKpa = 33f
    @Volatile var ambientC = 12f
    @Volatile var baroKpa = 101f

    /** Run time since engine start, as the engine computer counts it: on from the value last set, while rpm is above 0. */
    var runTimeSec: Int
        get() = synchronized(this) { tick(); (runNs / 1_000_000_000L).toInt() }
        set(value) = synchronized(this) { tick(); runNs = value * 1_000_000_000L }
    private var runNs = 300 * 1_000_000_000L
    private var tickedAt = System.nanoTime()

    @Volatile var stftPct = 1.6f
    @Volatile var ltftPct = -3.1f
    @Volatile var timingDeg = 12f
    @Volatile var throttlePct = 14f
    @Volatile var lambda = 1.0f
    @Volatile var o2RearV = 0.65f
    @Volatile var closedLoop = true
    @Volatile var batteryV = 14.1f

    /** Adds the real time since the last call while the engine ran. */
    private fun tick() {
        val now = System.nanoTime()
        if (rpm > 0f) runNs += now - tickedAt
        tickedAt = now
    }

    /** The radiator fan. */
    @Volatile var fanOn = false

    val stored: MutableList<String> = CopyOnWriteArrayList()
    val pending: MutableList<String> = CopyOnWriteArrayList()
    val permanent: MutableList<String> = CopyOnWriteArrayList()

    @Volatile var freeze: FreezeFrame? = null

    /** The engine light follows the stored codes, as an engine computer lights it. */
    val milOn get() = stored.isNotEmpty()

    /** The Mode 01 PIDs the engine computer answers (the bitmaps 00/20/40 follow from them). */
    val supportedPids: MutableSet<Int> = java.util.concurrent.CopyOnWriteArraySet(
        listOf(
            0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x11, 0x13, 0x15,
            0x1C, 0x1F, 0x21, 0x33, 0x34, 0x42, 0x46,
        ),
    )
}
