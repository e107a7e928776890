/*
 * Immutable scan result; milOn, freezeDtc and note are nullable, so readers must handle their
 * absence.
 */
package de.weldavio.u515.data

data class ScanReport(
    val timeMs: Long,
    val trusted: Boolean,
    val milOn: Boolean?,
    val dtcs: List<DtcEntry>,
    val monitors: List<Monitor>,
    val freezeDtc: String?,
    val freezeFrame: List<Pair<String, String>>,
    val note: String?,
)
