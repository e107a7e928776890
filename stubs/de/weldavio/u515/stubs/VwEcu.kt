// Stand-in for a device: the VW engine computer behind the OBDLink adapter stand-in (ElmAdapter),
// used by tests. It answers TP 2.0 on a CAN car and KWP2000 on a K-Line car from SimCar's state.
package de.weldavio.u515.stubs

import kotlin.math.roundToInt

/**
 * The engine computer's measuring blocks (KWP2000 read group 21 nn) over VW TP 2.0 or K-Line.
 * Each value is three bytes: formula type, factor a, value b, as the VW tester formulas read them.
 */
class VwEcu(private val car: SimCar) {
    // TP 2.0 channel: the ECU listens on 0x740 and sends on 0x300 once the channel is open.
    private val ecuRx = 0x740
    private val ecuTx = 0x300
    private var open = false
    private var txSeq = 0
    private val pending = ArrayList<Int>()

    /** The measuring blocks that answer; a test empties it for an engine computer without any. */
    @Volatile var blocks: Set<Int> = setOf(1, 2, 4, 130)

    /** One CAN frame from the tester on [id]; returns the frames the ECU sends back (id, bytes). */
    @Synchronized
    fun onCanFrame(id: Int, data: List<Int>): List<Pair<Int, List<Int>>> {
        if (data.isEmpty()) return emptyList()
        // Channel setup to the engine (logical address 1) on the broadcast id: the answer names the id
        // the tester receives on, then the one it sends on.
        if (id == 0x200) {
            if (data.size < 7 || data[0] != 0x01 || data[1] != 0xC0) return emptyList()
            open = true; txSeq = 0; pending.clear()
            return listOf(0x201 to listOf(0x00, 0xD0, ecuTx and 0xFF, ecuTx shr 8, ecuRx and 0xFF, ecuRx shr 8, 0x01))
        }
        if (id != ecuRx || !open) return emptyList()
        val op = data[0] shr 4
        return when {
            data[0] == 0xA0 -> listOf(ecuTx to listOf(0xA1, 0x0F, 0x8A, 0xFF, 0x4A, 0xFF))
            data[0] == 0xA8 -> { open = false; listOf(ecuTx to listOf(0xA8)) }
            op <= 3 -> dataFrame(op, data[0] and 0x0F, data.drop(1))
            else -> emptyList() // the tester's ACKs need no answer
        }
    }

    /** One KWP2000 request on the K-Line (header and checksum already removed); null: no answer. */
    @Synchronized
    fun onKwp(request: List<Int>): List<Int>? = if (request.isEmpty()) null else answer(request)

    // Op 0/1 ask for an ACK, op 1/3 end the message; the message starts with its two length bytes.
    private fun dataFrame(op: Int, seq: Int, bytes: List<Int>): List<Pair<Int, List<Int>>> {
        pending += bytes
        val out = ArrayList<Pair<Int, List<Int>>>()
        if (op == 0 || op == 1) out += ecuTx to listOf(0xB0 or ((seq + 1) and 0x0F))
        if (op == 1 || op == 3) {
            val len = if (pending.size >= 2) (pending[0] shl 8) or pending[1] else 0
            val msg = pending.drop(2).take(len)
            pending.clear()
            if (msg.isNotEmpty()) {
                val reply = answer(msg)
                val chunks = (listOf(reply.size shr 8, reply.size and 0xFF) + reply).chunked(7)
                chunks.forEachIndexed { i, ch ->
                    // 2: more follow without an ACK; 1: last frame, ACK wanted.
                    val o = if (i == chunks.lastIndex) 0x10 else 0x20
                    out += ecuTx to (listOf(o or txSeq) + ch)
                    txSeq = (txSeq + 1) and 0x0F
                }
            }
        }
        return out
    }

    private fun answer(req: List<Int>): List<Int> = when (req[0]) {
        0x10 -> listOf(0x50) + req.drop(1).take(1)
        0x1A -> listOf(0x5A, 0x9B) + "03C906024 SIM ECU".map { it.code }
        0x21 -> {
            val g = req.getOrNull(1) ?: 0
            block(g)?.let { listOf(0x61, g) + it } ?: listOf(0x7F, 0x21, 0x31) // request out of range
        }
        else -> listOf(0x7F, req[0], 0x11) // service not supported
    }

    private fun b(v: Double) = v.roundToInt().coerceIn(0, 255)
    private fun rpm() = listOf(0x01, 50, b(car.rpm.toDouble() / 10))                 // 0.2·a·b rpm
    private fun temp(c: Number) = listOf(0x05, 10, b(c.toDouble() + 100))             // a·(b−100)·0.1 °C
    private fun pct(p: Number) = listOf(0x02, 250, b(p.toDouble() * 2))               // a·0.002·b %
    private fun volt() = listOf(0x06, 100, b(car.batteryV.toDouble() * 10))          // 0.001·a·b V
    private fun kmh() = listOf(0x07, 100, b(car.speedKmh.toDouble()))                 // 0.01·a·b km/h

    /** The bytes of block [g]; 130 carries the radiator fan. */
    private fun block(g: Int): List<Int>? = if (g !in blocks) null else when (g) {
        1 -> rpm() + temp(car.coolantC) + pct(car.loadPct) + pct(car.throttlePct)
        2 -> rpm() + temp(car.intakeC) + volt() + kmh()
        4 -> rpm() + volt() + temp(car.coolantC) + temp(car.ambientC)
        // Fan output bits (mask, state), the fan duty and the coolant that drives it.
        130 -> temp(car.coolantC) + listOf(0x10, 0x03, if (car.fanOn) 0x01 else 0x00) +
            pct(if (car.fanOn) 100 else 0) + temp(car.ambientC)
        else -> null
    }
}
