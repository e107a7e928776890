package de.weldavio.u515.obd

import de.weldavio.u515.data.Monitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parsing rules of ELM327 replies and the fault code rules the scan rests on. */
class ObdTest {

    @Test fun bytesReadsFramesLengthAndDeadEnds() {
        // Multi-frame CAN reply: the length line limits the bytes, so the padding is dropped.
        assertEquals(
            listOf(0x43, 0x03, 0x01, 0x33, 0x01, 0x71, 0x03, 0x00),
            Obd.bytes("008\r0: 43 03 01 33 01 71\r1: 03 00 AA AA AA AA AA"),
        )
        // Lines end in CR and LF; the protocol search line is skipped.
        assertEquals(listOf(0x41, 0x0D, 0x57), Obd.bytes("SEARCHING...\r\n41 0D 57\r\n"))
        assertEquals(listOf(0x41, 0x0C, 0x1A, 0xF8), Obd.bytes("410C1AF8"))
        for (dead in listOf("NO DATA", "UNABLE TO CONNECT", "CAN ERROR", "?", "BUFFER FULL", "STOPPED")) {
            assertEquals(dead, emptyList<Int>(), Obd.bytes(dead))
        }
    }

    @Test fun mode01SplitsPidsAndBlocks() {
        val m = Obd.parseMode01(listOf(0x41, 0x0C, 0x1A, 0xF8, 0x0D, 0x57, 0x41, 0x05, 0x82))
        assertEquals(mapOf(0x0C to listOf(0x1A, 0xF8), 0x0D to listOf(0x57), 0x05 to listOf(0x82)), m)
        // An unknown PID ends its block; a short one is dropped.
        assertEquals(mapOf(0x0D to listOf(0x57)), Obd.parseMode01(listOf(0x41, 0x0D, 0x57, 0x99, 0x01, 0x41, 0x0C, 0x1A)))
        assertEquals(setOf(0x01, 0x03, 0x20), Obd.supportedFromBitmap(0, listOf(0xA0, 0, 0, 0x01)))
    }

    @Test fun dtcLettersAndCounts() {
        assertEquals(
            listOf("P0133", "C0035", "B1A23", "U0100"),
            listOf(0x01 to 0x33, 0x40 to 0x35, 0x9A to 0x23, 0xC1 to 0x00).map { (a, b) -> Obd.dtcString(a, b) },
        )
        // CAN: a count byte, trusted as it ends the data.
        assertEquals(listOf("P0133", "P0171"), Obd.parseDtcs(listOf(0x43, 0x02, 0x01, 0x33, 0x01, 0x71), 0x43))
        // K-Line: three pairs a frame, zero pairs padding, repeats dropped.
        assertEquals(
            listOf("P0300", "P0420", "P0133"),
            Obd.parseDtcs(listOf(0x43, 0x03, 0x00, 0x04, 0x20, 0x01, 0x33, 0x43, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00), 0x43),
        )
        assertEquals(emptyList<String>(), Obd.parseDtcs(listOf(0x47, 0x00), 0x47))
    }

    @Test fun dtcDbDescribesRatesAndListsMonitors() {
        assertEquals("Misfire in cylinder 1", DtcDb.describe("P0301"))
        assertEquals("Powertrain: ignition system or misfire (generic code)", DtcDb.describe("P0399"))
        assertEquals("Powertrain: transmission (manufacturer-specific code)", DtcDb.describe("P1700"))
        assertEquals("Network fault (generic code)", DtcDb.describe("U0100"))
        assertEquals("Body fault (manufacturer-specific code)", DtcDb.describe("B2AAA"))
        // Table severity; unknown codes check soon; pending codes are never serious.
        assertEquals(listOf(2, 1, 0, 1, 1), listOf(
            DtcDb.severity("P0300", false), DtcDb.severity("P0300", true), DtcDb.severity("P0456", false),
            DtcDb.severity("P1234", false), DtcDb.severity("P0133", true),
        ))
        // Spark ignition: misfire incomplete; catalyst and evaporative system present, evaporative incomplete.
        assertEquals(
            listOf(Monitor("Misfire", false), Monitor("Fuel system", true), Monitor("Components", true),
                Monitor("Catalyst", true), Monitor("Evaporative system", false)),
            DtcDb.monitors(listOf(0x00, 0x17, 0x05, 0x04)),
        )
        // Compression ignition (bit 3 of B) names the diesel monitors.
        assertEquals(listOf("Particulate filter"), DtcDb.monitors(listOf(0, 0x08, 0x40, 0)).map { it.name })
        assertTrue(DtcDb.monitors(listOf(0x83)).isEmpty())
    }
}
