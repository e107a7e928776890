/*
 * Holds one immutable snapshot of vehicle connection status and engine, battery, fuel-trim and
 * lambda readings. As a data class it gets copy() and equality over every field, so a changed
 * value means building a new instance with copy().
 */
package de.weldavio.u515.data

/**
 * A default instance is Disconnected with no readings, since every nullable field starts as null.
 * storedDtcCount, tripKm and coolantLevel instead start at zero, so a zero there cannot be told
 * apart from a value that was never set.
 */
data class VehicleState(
    val connection: ConnectionState = ConnectionState.Disconnected,
    val message: String? = null,

    val engineOn: Boolean = false,
    val speedKmh: Float? = null,
    val rpm: Float? = null,
    val loadPct: Float? = null,
    val coolantC: Float? = null,
    val intakeAirC: Float? = null,
    val manifoldKpa: Float? = null,
    val ambientC: Float? = null,
    val baroKpa: Float? = null,
    val runTimeSec: Int? = null,
    val batteryV: Float? = null,
    val batteryA: Float? = null,
    val socPct: Float? = null,
    val fanStage: Int? = null,
    val milOn: Boolean = false,

    val storedDtcCount: Int = 0,
    val tripKm: Float = 0f,
    val coolantLevel: Int = 0,
    // Batteriespannung beim Start
    val startVoltage: Float? = null,

    // -- Kraftstoffregelung --
    val stftPct: Float? = null,      // Short-Term Fuel Trim [%]
    val ltftPct: Float? = null,      // Long-Term Fuel Trim [%]

    // -- Zündung / Motorsteuerung --
    val timingDeg: Float? = null,    // Frühzündwinkel [°]
    val throttlePct: Float? = null,  // relative Drosselklappe [%]

    // -- Lambdasonde --
    val lambda: Float? = null,       // Lambda λ
    val o2RearV: Float? = null,      // Sondenspannung 2 [V]
    val closedLoop: Boolean? = null  // true = closed loop
)
