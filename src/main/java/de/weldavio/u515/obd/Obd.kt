package de.weldavio.u515.obd

import java.util.Locale

/**
 * Parsing of OBD-II frames as they come from an ELM327 —
 * pure functions, no Android dependencies.
 */
object Obd {

    /** Expected data length per Mode-01 PID (bytes after the PID). */
    val pidLength: Map<Int, Int> = mapOf(
        0x00 to 4, 0x01 to 4, 0x03 to 2, 0x04 to 1, 0x06 to 1, 0x07 to 1,
        0x0E to 1, 0x13 to 1, 0x15 to 2, 0x1C to 1, 0x21 to 2, 0x34 to 4,
        0x05 to 1, 0x0B to 1, 0x0C to 2, 0x0D to 1, 0x0F to 1, 0x11 to 1,
        0x1F to 2, 0x20 to 4, 0x33 to 1, 0x40 to 4, 0x42 to 2, 0x46 to 1,
    )

    private fun isHex(c: Char) = c in '0'..'9' || c in 'A'..'F' || c in 'a'..'f'

    /** Typical ELM dead-ends — the ECU does not support the query. */
    fun hasNoData(raw: String): Boolean {
        val u = raw.uppercase()
        return "NO DATA" in u || "UNABLE" in u || "ERROR" in u ||
            "STOPPED" in u || "?" in u || "BUFFER FULL" in u
    }

    /**
     * Extract data bytes from an ELM327 reply, one frame per line (lines end in CR, with a LF
     * too when the adapter's linefeeds are on). Spaces are ignored, a short
     * frame prefix ("0:") is dropped, and a leading 3-digit length limits
     * the result.
     */
    fun bytes(raw: String): List<Int> {
        if (hasNoData(raw)) return emptyList()
        val out = ArrayList<Int>()
        var total = -1 // -1 = length not yet read
        for (token in raw.split('\r', '\n').map { it.trim().replace(" ", "") }) {
            if (token.isEmpty()) continue
            if (token.startsWith("SEARCHING") || token.startsWith("BUSINIT")) continue
            // A 3-digit hex token before any data is the total length.
            if (total < 0 && out.isEmpty() && token.length == 3 && token.all { isHex(it) }) {
                total = token.toInt(16)
                continue
            }
            // Drop a frame index prefix of one or two characters before ':'.
            val colon = token.indexOf(':')
            val data = if (colon in 1..2) token.substring(colon + 1) else token
            if (data.isEmpty() || !data.all { isHex(it) }) continue
            var i = 0
            while (i + 1 < data.length) {
                out.add(data.substring(i, i + 2).toInt(16))
                i += 2
            }
        }
        return if (total in 0 until out.size) out.subList(0, total) else out
    }

    /**
     * Parse Mode-01 responses (lengths according to [pidLength]) from a
     * byte list. Several PIDs may follow one 0x41 byte; a following 0x41
     * starts the next block.
     */
    fun parseMode01(bytes: List<Int>): Map<Int, List<Int>> {
        val result = HashMap<Int, List<Int>>()
        var i = 0
        while (i < bytes.size) {
            if (bytes[i] != 0x41) { i++; continue }
            i++
            while (i < bytes.size) {
                val pid = bytes[i]
                val len = pidLength[pid] ?: break // unknown PID — abort the block
                if (i + 1 + len > bytes.size) { i = bytes.size; break }
                result[pid] = bytes.subList(i + 1, i + 1 + len)
                i += 1 + len
                if (i < bytes.size && bytes[i] == 0x41) break // next block follows
            }
        }
        return result
    }

    /** Supported PIDs from the availability bitmap: bit set → PID base+bit+1. */
    fun supportedFromBitmap(base: Int, data: List<Int>): Set<Int> {
        val out = HashSet<Int>()
        for (byteIdx in 0 until minOf(4, data.size)) {
            for (bit in 0 until 8) {
                if (data[byteIdx] and (0x80 shr bit) != 0) {
                    out.add(base + byteIdx * 8 + bit + 1)
                }
            }
        }
        return out
    }

    /** Fault code in standard form from its two bytes. */
    fun dtcString(a: Int, b: Int): String {
        // SAE J2012: the top two bits pick the system letter, the next two the first digit.
        val letter = "PCBU"[(a shr 6) and 3]
        val d1 = (a shr 4) and 3
        val d2 = a and 0xF
        return "%c%d%X%02X".format(Locale.US, letter, d1, d2, b)
    }

    /**
     * Fault codes from DTC replies. Each response block starts with the
     * given header byte, followed by byte pairs. Deduplicated, order as
     * received; all-zero pairs are skipped.
     *
     * A block may carry a count byte after the header. The count is only
     * trusted if the block then ends exactly at the end of the data or
     * right before the next header byte; otherwise up to three pairs after
     * the header are taken.
     */
    fun parseDtcs(bytes: List<Int>, header: Int): List<String> {
        val result = LinkedHashSet<String>()
        var i = 0
        while (i < bytes.size) {
            if (bytes[i] != header) { i++; continue }
            val rem = bytes.size - i
            val countOk = rem >= 2 &&
                rem >= 1 + 2 * bytes[i + 1] + 1 &&
                (rem == 2 * bytes[i + 1] + 2 ||
                    bytes.getOrNull(i + 2 + 2 * bytes[i + 1]) == header)
            if (countOk) {
                val count = bytes[i + 1]
                for (k in 0 until count) {
                    val a = bytes[i + 2 + 2 * k]
                    val b = bytes[i + 3 + 2 * k]
                    if (a != 0 || b != 0) result.add(dtcString(a, b))
                }
                i += 2 + 2 * count
            } else {
                var j = i + 1
                while (j + 1 < bytes.size && j < i + 7) {
                    val a = bytes[j]
                    val b = bytes[j + 1]
                    if (a != 0 || b != 0) result.add(dtcString(a, b))
                    j += 2
                }
                i = j
            }
        }
        return result.toList()
    }
}
