package de.weldavio.u515.obd

/**
 * K-Line transport over an [ElmLink].
 *
 * [open] tries the wakeup strategies one after another until an ECU answers.
 */
class KLine(
    private val link: ElmLink,
    private val log: (String, String) -> Unit,
) {
    /** A wakeup strategy: setup commands, then an optional wake command.
     *  Without a wake command the session probe runs directly with a
     *  longer timeout. */
    private class Strategy(
        val name: String,
        val setup: List<String>,
        val wake: String?,
    )

    private val strategies = listOf(
        Strategy("5-baud 0x01 @10400", listOf("ATSP4", "ATIIA01", "ATIB10", "ATKW0", "ATSH8101F1"), null),
        Strategy("5-baud 0x01 @9600", listOf("ATSP4", "ATIIA01", "ATIB96", "ATKW0", "ATSH8101F1"), null),
        Strategy("fast init 0x01", listOf("ATSP5", "ATKW0", "ATSH8101F1"), null),
        Strategy("fast init, OBD wake", listOf("ATSP5", "ATKW0", "ATSHC133F1", "ATSTFF"), "0100"),
    )

    // Headers tried in turn after a successful wake command.
    private val physicalHeaders = listOf("ATSH8101F1", "ATSH8110F1", "ATSH8111F1")

    private fun cmd(c: String, timeoutMs: Long = 1500): String {
        val r = link.command(c, timeoutMs)
        log(c, r)
        return r
    }

    private fun data(raw: String): List<Int> {
        if (Obd.hasNoData(raw)) return emptyList()
        return raw.split('\r', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.uppercase().startsWith("BUS") && !it.uppercase().startsWith("SEARCHING") }
            .map { line ->
                line.split(' ')
                    .filter { it.length == 2 }
                    .mapNotNull { it.toIntOrNull(16) }
            }
            .firstOrNull { it.isNotEmpty() } ?: emptyList()
    }

    /** Resets the adapter before a wakeup attempt. */
    private fun reset() {
        cmd("ATZ", 4000L)
        Thread.sleep(500)
        for (c in listOf("ATE0", "ATL0", "ATS1", "ATH0", "ATAL", "ATAT1")) cmd(c)
    }

    /**
     * Wake the ECU and leave the link in a session ready for group reads.
     * The first strategy that brings an answer wins.
     */
    fun open(): Boolean {
        for (st in strategies) {
            log("KLINE", st.name)
            reset()
            st.setup.forEach { cmd(it) }
            val wake = st.wake
            if (wake != null) {
                val w = cmd(wake, 8000)
                if (Obd.hasNoData(w)) continue // no answer, next strategy
                for (h in physicalHeaders) {
                    cmd(h)
                    if (sessionOrBlock()) {
                        log("KLINE", "${st.name} with $h")
                        return true
                    }
                }
            } else if (sessionOrBlock(8000)) {
                log("KLINE", st.name)
                return true
            }
        }
        return false
    }

    private fun sessionOrBlock(firstTimeoutMs: Long = 2000): Boolean {
        // Session start; a positive answer begins with 0x50.
        if (data(cmd("1089", firstTimeoutMs)).firstOrNull() == 0x50) return true
        // Otherwise accept the link if group 1 can be read.
        if (readGroup(1) != null) return true
        // Identification probe, only logged.
        val id = data(cmd("1A9B", 2000))
        if (id.firstOrNull() == 0x5A) log("KLINE", "ECU answers identification but not blocks")
        return false
    }

    /**
     * Group read. Returns the data bytes of the block after the answer
     * preamble `61 <group>`, or null on no or a negative answer; a
     * response pending (`7F .. 78`) is retried, up to three attempts.
     */
    fun readGroup(group: Int): List<Int>? {
        repeat(3) {
            val raw = cmd("21%02X".format(group))
            val d = data(raw)
            if (d.size >= 2 && d[0] == 0x61 && d[1] == group) {
                return d.drop(2)
            }
            if (d.size < 3 || d[0] != 0x7F || d[2] != 0x78) return null
        }
        return null
    }

    /** End the session; errors are ignored. */
    fun close() {
        runCatching { cmd("ATPC", 1000) }
    }
}
