package de.weldavio.u515.ui

/** A paired device: its name and address. */
private data class PairedDevice(val name: String, val address: String)
