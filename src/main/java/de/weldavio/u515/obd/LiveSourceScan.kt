/*
 * Runs a fixed OBD diagnostic sequence over a LiveSource's link and turns the answers into a
 * ScanReport. Seven named steps are kept in a list, and every status change is published to
 * onSteps as a fresh copy. While holding the source's mutex, the code sends mode 01, 03, 07, 0A
 * and 02 requests in order, logs each answer, and parses it through Obd and DtcDb. Stored codes
 * are collected first, so pending or permanent codes that repeat one of them are dropped. Whether
 * the stored-code request got a valid answer decides the report's trusted flag and its note.
 */
package de.weldavio.u515.obd

import de.weldavio.u515.data.ConnectionState
import de.weldavio.u515.data.DtcEntry
import de.weldavio.u515.data.DtcKind
import de.weldavio.u515.data.Monitor
import de.weldavio.u515.data.ScanReport
import de.weldavio.u515.data.ScanStep
import de.weldavio.u515.data.StepStatus

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

@Suppress("LongMethod", "CyclomaticComplexMethod", "NestedBlockDepth", "MagicNumber")
suspend fun LiveSource.scan(onSteps: (List<ScanStep>) -> Unit): ScanReport {
    val steps = mutableListOf(
        ScanStep("link", "Connect to engine computer"),
        ScanStep("status", "Engine light and fault count"),
        ScanStep("stored", "Stored fault codes"),
        ScanStep("pending", "Pending fault codes"),
        ScanStep("permanent", "Permanent fault codes"),
        ScanStep("monitors", "Readiness monitors"),
        ScanStep("freeze", "Freeze frame data"),
    )
    // Replaces the step matching id with a copy carrying the new status and detail, then publishes
    // a snapshot. indexOfFirst gives -1 for an unknown id, so id must be one of the seven listed
    // above.
    fun setStep(
        id: String,
        status: StepStatus,
        detail: String = "",
    ) {
        val index = steps.indexOfFirst { it.id == id }
        steps[index] = steps[index].copy(status = status, detail = detail)
        onSteps(steps.toList())
    }
    // Publishes the untouched list before any request, so every step is visible from the start.
    onSteps(steps.toList())
    val l = link
    // Without a link or a Live connection, the link step fails, the other six are marked skipped,
    // and an untrusted report with a null engine light is returned without sending anything.
    if (l == null || _state.value.connection != ConnectionState.Live) {
        setStep("link", StepStatus.Failed, "Not connected. Ignition on and adapter selected?")
        steps.drop(1).forEach { setStep(it.id, StepStatus.Skipped) }
        return ScanReport(
            timeMs = System.currentTimeMillis(),
            trusted = false,
            milOn = null,
            dtcs = emptyList(),
            monitors = emptyList(),
            freezeDtc = null,
            freezeFrame = emptyList(),
            note = "The car did not answer, so no result can be given.",
        )
    }
    val codes = ArrayList<DtcEntry>()
    var monitors: List<Monitor> = emptyList()
    val freeze = ArrayList<Pair<String, String>>()
    var engineLightOn: Boolean? = null
    // A value of -1 means the status step got no answer; the later missedSome check needs a count
    // above 0, so -1 never triggers it.
    var storedCount = -1
    var freezeDtc: String? = null
    var storedAnswered = false
    // Every command below runs under this lock, so another holder of the same mutex cannot
    // interleave its own requests on the link.
    mutex.withLock {
        setStep("link", StepStatus.Running)
        val linked = l.command("0100", 3000).also { log("0100", it) }
        // The link counts as up when PID 00 is among the parsed mode 01 entries. A failure here
        // does not stop the remaining steps.
        if (0 in Obd.parseMode01(Obd.bytes(linked))) {
            setStep("link", StepStatus.Ok, protocol)
        } else {
            setStep("link", StepStatus.Failed, "No answer")
        }
        delay(150)

        setStep("status", StepStatus.Running)
        val status = l.command("0101", 3000).also { log("0101", it) }
        val bytes = Obd.parseMode01(Obd.bytes(status))[1]
        if (bytes != null) {
            // Bit 7 of byte A is the engine light and the low seven bits are the stored count; for
            // example 0x83 gives light on and 3 stored.
            engineLightOn = (bytes[0] and 0x80) != 0
            storedCount = bytes[0] and 0x7f
            // Monitors come from the same PID 01 bytes, so if this answer is missing they stay
            // empty and the monitors step is skipped.
            monitors = DtcDb.monitors(bytes)
            val detail =
                (if (engineLightOn) "Engine light ON" else "Engine light off") + " · $storedCount stored"
            setStep("status", if (engineLightOn) StepStatus.Warn else StepStatus.Ok, detail)
        } else {
            setStep("status", StepStatus.Failed, "No answer")
        }
        delay(150)

        setStep("stored", StepStatus.Running)
        val stored = l.command("03", 6000).also { log("03", it) }
        val storedData = Obd.bytes(stored)
        // The answer counts as valid when the byte 0x43 appears anywhere in it; only then is the
        // scan marked trusted.
        if (storedData.contains(0x43)) {
            storedAnswered = true
            val found = Obd.parseDtcs(storedData, 0x43)
            found.forEach {
                codes += DtcEntry(
                    it,
                    DtcKind.Stored,
                    DtcDb.describe(it),
                    DtcDb.severity(it, pending = false),
                )
            }
            // Flags a mismatch, for example a status count of 2 with no codes parsed, as a Warn
            // rather than Ok.
            val missedSome = storedCount > 0 && found.isEmpty()
            setStep(
                "stored",
                if (found.isNotEmpty() || missedSome) StepStatus.Warn else StepStatus.Ok,
                when {
                    found.isNotEmpty() -> "${found.size} found"
                    missedSome -> "Car reports $storedCount but sent none"
                    else -> "None"
                },
            )
        } else {
            setStep("stored", StepStatus.Failed, "No valid answer")
        }
        delay(150)

        setStep("pending", StepStatus.Running)
        val pending = l.command("07", 6000).also { log("07", it) }
        val pendingData = Obd.bytes(pending)
        if (pendingData.contains(0x47)) {
            // Drops codes already collected, so a code reported both as stored and as pending
            // appears once, as Stored.
            val found = Obd.parseDtcs(pendingData, 0x47).filter { candidate -> codes.none { it.code == candidate } }
            found.forEach {
                codes += DtcEntry(
                    it,
                    DtcKind.Pending,
                    DtcDb.describe(it),
                    DtcDb.severity(it, pending = true),
                )
            }
            setStep(
                "pending",
                if (found.isEmpty()) StepStatus.Ok else StepStatus.Warn,
                if (found.isEmpty()) "None" else "${found.size} found",
            )
        } else {
            setStep("pending", StepStatus.Skipped, "Not supported by this car")
        }
        delay(150)

        setStep("permanent", StepStatus.Running)
        val permanent = l.command("0A", 6000).also { log("0A", it) }
        val permanentData = Obd.bytes(permanent)
        if (permanentData.contains(0x4A)) {
            // Removes duplicates of both stored and pending entries already in codes.
            val found = Obd.parseDtcs(permanentData, 0x4A).filter { candidate -> codes.none { it.code == candidate } }
            found.forEach {
                codes += DtcEntry(
                    it,
                    DtcKind.Permanent,
                    DtcDb.describe(it),
                    DtcDb.severity(it, pending = false),
                )
            }
            setStep(
                "permanent",
                if (found.isEmpty()) StepStatus.Ok else StepStatus.Warn,
                if (found.isEmpty()) "None" else "${found.size} found",
            )
        } else {
            setStep("permanent", StepStatus.Skipped, "Not supported by this car (older than 2010)")
        }
        delay(150)

        setStep("monitors", StepStatus.Running)
        // Sends no request and only reads the monitors decoded in the status step.
        if (monitors.isNotEmpty()) {
            val incomplete = monitors.count { !it.complete }
            setStep(
                "monitors",
                if (incomplete == 0) StepStatus.Ok else StepStatus.Warn,
                if (incomplete == 0) {
                    "All ${monitors.size} complete"
                } else {
                    "$incomplete of ${monitors.size} not yet complete"
                },
            )
        } else {
            setStep("monitors", StepStatus.Skipped, "Not reported")
        }
        delay(150)

        setStep("freeze", StepStatus.Running)
        val frozen = l.command("020200", 3000).also { log("020200", it) }
        val frozenData = Obd.bytes(frozen)
        // A usable freeze-frame answer needs a 0x42 marker, at least five bytes from the marker
        // on, and PID 02 directly after it. The DTC sits at marker+3 and marker+4, and two zero
        // bytes mean none is stored.
        val marker = frozenData.indexOf(0x42)
        if (marker >= 0 &&
            frozenData.size >= marker + 5 &&
            frozenData[marker + 1] == 0x02
        ) {
            val high = frozenData[marker + 3]
            val low = frozenData[marker + 4]
            if (high == 0 && low == 0) {
                setStep("freeze", StepStatus.Ok, "None stored")
            } else {
                freezeDtc = Obd.dtcString(high, low)
                // Reads one freeze frame PID and records its converted value if the answer is complete.
                fun addFreezePid(
                    pid: Int,
                    name: String,
                    conv: (List<Int>) -> String,
                ) {
                    // Builds the request from the PID, for example 0x0C gives "020C00". The
                    // function returns silently if pidLength has no entry, the marker is missing,
                    // the answer is too short, or the echoed PID differs.
                    val pidData = l.command("02%02X00".format(pid), 3000).also { log("02%02X00".format(pid), it) }
                    val values = Obd.bytes(pidData)
                    val pidMarker = values.indexOf(0x42)
                    val length = Obd.pidLength[pid] ?: return
                    if (pidMarker < 0 || values.size < pidMarker + 3 + length || values[pidMarker + 1] != pid) {
                        return
                    }
                    // Value bytes start three after the marker, skipping the marker, the PID and
                    // the next byte.
                    freeze += name to conv(values.subList(pidMarker + 3, pidMarker + 3 + length))
                }
                // A - 40, so 0x5A (90) gives 50 °C.
                addFreezePid(0x05, "Coolant") { "${it[0] - 40} °C" }
                // (A*256+B)/4, so 0x1A,0xF8 gives 6904/4 = 1726 rpm.
                addFreezePid(0x0C, "Engine speed") { "${(it[0] * 256 + it[1]) / 4} rpm" }
                addFreezePid(0x0D, "Speed") { "${it[0]} km/h" }
                // Integer division truncates, so 128 gives 12800/255 = 50 %.
                addFreezePid(0x04, "Engine load") { "${it[0] * 100 / 255} %" }
                addFreezePid(0x0F, "Intake air") { "${it[0] - 40} °C" }
                setStep("freeze", StepStatus.Ok, "Stored with $freezeDtc")
            }
        } else {
            setStep("freeze", StepStatus.Skipped, "Not available")
        }
    }
    // The note is chosen in order: a missing stored-code answer wins first, then a lit engine
    // light with no codes, and otherwise there is no note.
    return ScanReport(
        timeMs = System.currentTimeMillis(),
        trusted = storedAnswered,
        milOn = engineLightOn,
        dtcs = codes,
        monitors = monitors,
        freezeDtc = freezeDtc,
        freezeFrame = freeze,
        note =
        when {
            !storedAnswered -> {
                "The car did not answer the fault code request, " +
                    "so this scan cannot confirm the engine is fault free."
            }

            // The comparison uses == true because engineLightOn stays null when the status step
            // got no answer.
            codes.isEmpty() && engineLightOn == true -> {
                "Engine light is on but no code was returned. Check again after the next drive."
            }

            else -> {
                null
            }
        },
    )
}
