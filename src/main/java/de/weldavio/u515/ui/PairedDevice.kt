package de.weldavio.u515.ui

/** A paired device: its name and address. */
internal data class PairedDevice(val name: String, val address: String)
