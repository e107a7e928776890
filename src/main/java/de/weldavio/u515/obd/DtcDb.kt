package de.weldavio.u515.obd

import de.weldavio.u515.data.Monitor

/**
 * Plain-language descriptions and severities of fault codes, and the readiness monitors of
 * PID 01. Severity: 0 info, 1 check soon, 2 serious (ScanScreen maps them to colours and words).
 */
object DtcDb {

    /** Common generic codes: description and severity. */
    private val known: Map<String, Pair<String, Int>> = mapOf(
        "P0101" to ("Air flow sensor reading out of range" to 1),
        "P0102" to ("Air flow sensor signal low" to 1),
        "P0113" to ("Intake air temperature sensor signal high" to 1),
        "P0117" to ("Coolant temperature sensor signal low" to 1),
        "P0118" to ("Coolant temperature sensor signal high" to 1),
        "P0128" to ("Coolant stays below thermostat temperature" to 1),
        "P0130" to ("Front oxygen sensor circuit (bank 1)" to 1),
        "P0133" to ("Front oxygen sensor slow response (bank 1)" to 1),
        "P0136" to ("Rear oxygen sensor circuit (bank 1)" to 1),
        "P0171" to ("Mixture too lean (bank 1)" to 1),
        "P0172" to ("Mixture too rich (bank 1)" to 1),
        "P0217" to ("Engine overheating" to 2),
        "P0300" to ("Random misfires in several cylinders" to 2),
        "P0301" to ("Misfire in cylinder 1" to 2),
        "P0302" to ("Misfire in cylinder 2" to 2),
        "P0303" to ("Misfire in cylinder 3" to 2),
        "P0304" to ("Misfire in cylinder 4" to 2),
        "P0325" to ("Knock sensor circuit" to 1),
        "P0335" to ("Crankshaft position sensor circuit" to 2),
        "P0340" to ("Camshaft position sensor circuit" to 1),
        "P0401" to ("Exhaust gas recirculation flow too low" to 1),
        "P0420" to ("Catalytic converter efficiency below threshold (bank 1)" to 1),
        "P0442" to ("Small leak in the fuel vapour system" to 0),
        "P0455" to ("Large leak in the fuel vapour system (fuel cap?)" to 0),
        "P0456" to ("Very small leak in the fuel vapour system" to 0),
        "P0500" to ("Vehicle speed sensor" to 1),
        "P0505" to ("Idle speed control system" to 1),
        "P0524" to ("Engine oil pressure too low" to 2),
        "P0562" to ("System voltage low" to 1),
        "P0563" to ("System voltage high" to 1),
        "P0700" to ("Transmission control reports a fault" to 1),
    )

    /** Subsystems of powertrain codes by their third character (SAE J2012). */
    private val powertrainArea = mapOf(
        '0' to "fuel, air metering or emission controls",
        '1' to "fuel and air metering",
        '2' to "fuel and air metering (injector circuit)",
        '3' to "ignition system or misfire",
        '4' to "auxiliary emission controls",
        '5' to "speed control, idle control or auxiliary inputs",
        '6' to "computer or output circuits",
        '7' to "transmission",
        '8' to "transmission",
        '9' to "transmission",
        'A' to "hybrid propulsion",
    )

    private val systems = mapOf('P' to "Powertrain", 'C' to "Chassis", 'B' to "Body", 'U' to "Network")

    /** A short description: the table's, else the code's system by its letter and digits. */
    fun describe(code: String): String {
        known[code]?.let { return it.first }
        val system = systems[code.firstOrNull()] ?: return "Unknown code"
        // The first digit tells a generic code from one the car maker defines: 1 always, 2 outside
        // powertrain, and P30xx-P33xx are the maker's.
        val maker = when (code.getOrNull(1)) {
            '1' -> true
            '2' -> code[0] != 'P'
            '3' -> code[0] == 'P' && (code.getOrNull(2) ?: '9') in '0'..'3'
            else -> false
        }
        val kind = if (maker) "manufacturer-specific" else "generic"
        val area = if (code[0] == 'P') powertrainArea[code.getOrNull(2)] else null
        return if (area != null) "$system: $area ($kind code)" else "$system fault ($kind code)"
    }

    /**
     * The table's severity, else 1 (check soon). A pending code, seen once and not yet
     * confirmed, is never serious.
     */
    fun severity(code: String, pending: Boolean): Int {
        val base = known[code]?.second ?: 1
        return if (pending) minOf(base, 1) else base
    }

    // Monitors of bytes C/D by bit, for spark and for compression ignition (SAE J1979).
    private val sparkMonitors = listOf(
        "Catalyst", "Heated catalyst", "Evaporative system", "Secondary air",
        "A/C refrigerant", "O2 sensor", "O2 sensor heater", "EGR system",
    )
    private val dieselMonitors = listOf(
        "NMHC catalyst", "NOx aftertreatment", null, "Boost pressure",
        null, "Exhaust gas sensor", "Particulate filter", "EGR system",
    )

    /**
     * Readiness monitors from the PID 01 bytes A–D: the continuous ones in byte B (available in
     * bits 0–2, incomplete in bits 4–6), the others available in C and incomplete in D. Only
     * the monitors the car has are listed; fewer than four bytes give none.
     */
    fun monitors(pid01Bytes: List<Int>): List<Monitor> {
        if (pid01Bytes.size < 4) return emptyList()
        val (_, b, c, d) = pid01Bytes
        val out = ArrayList<Monitor>()
        listOf("Misfire", "Fuel system", "Components").forEachIndexed { bit, name ->
            if (b and (1 shl bit) != 0) out += Monitor(name, b and (0x10 shl bit) == 0)
        }
        // Bit 3 of B marks a compression ignition (diesel) engine, with other monitors in C/D.
        val names = if (b and 0x08 != 0) dieselMonitors else sparkMonitors
        names.forEachIndexed { bit, name ->
            if (name != null && c and (1 shl bit) != 0) out += Monitor(name, d and (1 shl bit) == 0)
        }
        return out
    }
}
