package de.weldavio.u515.obd

/**
 * Minimal VW TP 2.0 channel over an ELM-style adapter: open a channel to an ECU,
 * start a diagnostic session and read measuring-value groups via KWP requests.
 */
class Tp20(
    private val link: ElmLink,
    private val log: (String, String) -> Unit,
) {
    var txId = 0x740
        private set
    var rxId = 0x300
        private set
    private var txSeq = 0

    // Receive filter setups tried in order by open().
    private val filterVariants: List<List<String>> = listOf(
        listOf("ATCRA201"),                      // fixed receive address
        listOf("ATCF200", "ATCM700"),            // filter + mask
        listOf("ATAR"),                          // automatic receive
    )

    fun configureAdapter() {
        log("ATZ", link.command("ATZ", 4000)); Thread.sleep(500)
        for (c in listOf("ATE0", "ATL0", "ATS1", "ATH1", "ATSP6", "ATCAF0", "ATAL", "ATST32", "ATSH200", "ATCRA201")) {
            log(c, link.command(c, 1500))
        }
    }

    /** Open the channel to [ecu] and send the channel timing parameters. */
    fun open(ecu: Int = 1): Boolean {
        for (filter in filterVariants) {
            log("ATSH200", link.command("ATSH200", 1500))
            for (c in filter) log(c, link.command(c, 1500))
            for (i in 0 until 3) {
                // channel setup request to the broadcast address 0x200
                val r = send(listOf(ecu, 0xC0, 0x00, 0x10, 0x00, 0x03, 0x01), 2000)
                val resp = anyFrame(r) { it.size >= 6 && it[1] == 0xD0 }
                if (resp != null) {
                    // positive setup response carries the CAN ids of both directions
                    rxId = resp[2] or ((resp[3] and 0x07) shl 8)
                    txId = resp[4] or ((resp[5] and 0x07) shl 8)
                    log("CHANNEL", "tx %03X rx %03X filter %s attempt %d".format(txId, rxId, filter.joinToString("+"), i + 1))
                    log("ATSH%03X".format(txId), link.command("ATSH%03X".format(txId), 1500))
                    log("ATCRA%03X".format(rxId), link.command("ATCRA%03X".format(rxId), 1500))
                    // channel parameters; the ECU confirms them with an A1 frame
                    val reply = send(listOf(0xA0, 0x0F, 0x8A, 0xFF, 0x32, 0xFF), 1500)
                    txSeq = 0
                    if (framesFrom(reply, rxId).any { it.firstOrNull() == 0xA1 }) return true
                    log("CHANNEL", "no A1 answer to the timing parameters")
                    return false
                }
                Thread.sleep(150)
            }
        }
        return false
    }

    private fun hex(b: List<Int>) = b.joinToString(" ") { "%02X".format(it) }

    private fun framesFrom(raw: String, id: Int): List<List<Int>> {
        val idStr = "%03X".format(id)
        return raw.split('\r').map { it.trim() }.filter { it.startsWith(idStr) }
            .map { ln -> ln.substring(3).trim().split(' ').filter { it.isNotEmpty() }
                .mapNotNull { it.toIntOrNull(16)?.takeIf { _ -> it.length == 2 } } }
            .filter { it.isNotEmpty() }
    }

    private fun send(bytes: List<Int>, ms: Long = 1500): String {
        val cmd = hex(bytes).replace(" ", ""); val raw = link.command(cmd, ms)
        log("TX " + hex(bytes), raw); return raw
    }

    private fun anyFrame(raw: String, pred: (List<Int>) -> Boolean): List<Int>? =
        raw.split('\r').map { it.trim() }
            .filter { it.length > 4 && it[3] == ' ' }
            .map { ln -> ln.substring(3).trim().split(' ').filter { it.isNotEmpty() }
                .mapNotNull { it.toIntOrNull(16)?.takeIf { _ -> it.length == 2 } } }
            .firstOrNull(pred)

    /** Send one KWP message on the open channel, return the response without its length bytes. */
    fun kwp(payload: List<Int>): List<Int>? {
        val msg = listOf((payload.size shr 8) and 0xFF, payload.size and 0xFF) + payload   // KWP length + data
        val chunks = msg.chunked(7)
        var raw = ""
        for ((i, ch) in chunks.withIndex()) {
            val last = i == chunks.lastIndex
            val op = if (last) 0x01 else 0x02                          // 1 = last frame, 2 = more frames follow
            raw = send(listOf((op shl 4) or (txSeq and 0x0F)) + ch, if (last) 1500 else 400)
            txSeq = (txSeq + 1) and 0x0F
        }
        // 0x9/0xB are ACK frames; 0x0..0x3 carry data, 0x1/0x3 end the message and 0x1 asks for an ACK
        val data = ArrayList<Int>()
        var complete = false
        for (f in framesFrom(raw, rxId)) {
            val op = f[0] shr 4
            if (op == 0x9 || op == 0xB) continue
            if (op > 3) continue
            data.addAll(f.drop(1))
            val lastSeq = f[0] and 0x0F
            if (op == 1 || op == 3) {
                complete = true
                if (op == 1) send(listOf(((lastSeq + 1) and 0x0F) or 0xB0), 300)
                break
            }
        }
        if (complete && data.size >= 2) {
            val len = (data[0] shl 8) or data[1]
            if (data.size < len + 2) return null
            return data.subList(2, len + 2)
        }
        return null
    }

    /** Start the diagnostic session; true on a positive response. */
    fun startDiagnosticSession(): Boolean = kwp(listOf(0x10, 0x89))?.firstOrNull() == 0x50

    /** Read a measuring-value group, returns the bytes after the response header. */
    fun readGroup(group: Int): List<Int>? =
        kwp(listOf(0x21, group))?.takeIf { it.size >= 2 && it[0] == 0x61 && it[1] == group }?.drop(2)

    fun close() { runCatching { send(listOf(0xA8), 500) } }   // disconnect request
}
