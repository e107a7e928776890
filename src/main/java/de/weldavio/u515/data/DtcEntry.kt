/*
 * One diagnostic trouble code, with its kind, text and integer severity.
 */
package de.weldavio.u515.data

data class DtcEntry(
    val code: String,
    val kind: DtcKind,
    val description: String,
    val severity: Int,
)
