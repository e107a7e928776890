package de.weldavio.u515.ui

import androidx.compose.ui.graphics.Color

/** Verdict text with its text and background colours. */
internal data class Verdict(val text: String, val color: Color, val background: Color)
