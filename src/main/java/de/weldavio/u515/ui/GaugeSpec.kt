package de.weldavio.u515.ui

import androidx.compose.ui.graphics.Color

/**
 * All per-metric knobs for the gauge.
 */
data class GaugeSpec(
    val max: Float,
    val minor: Float,
    val mid: Float,
    val major: Float,
    val redFrom: Float?,
    val labels: List<Pair<Float, String>>,
    val numSize: Float,
    val arcStart: Color,
    val arcEnd: Color,
    val glow: Color,
    val litMinor: Color,
    val litMid: Color,
    val needle: Color,
    val ring: Color,
    val maker: String,
    /** Tail colour stops (offset, colour). */
    val tailStops: List<Pair<Float, Color>>,
)
