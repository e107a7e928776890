package de.weldavio.u515.data

/** Readiness of one OBD monitor. */
data class Monitor(val name: String, val complete: Boolean)
