package de.weldavio.u515.ui

import androidx.compose.ui.geometry.Offset

/** One dial tick: its value, kind, and outer/inner end points. */
internal class Tick(
    val value: Float,
    val major: Boolean,
    val mid: Boolean,
    val outer: Offset,
    val inner: Offset,
)
