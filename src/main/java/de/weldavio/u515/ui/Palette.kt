package de.weldavio.u515.ui

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB; every colour here is fully opaque (alpha FF).
 */
object Palette {
    val Bg = Color(0xFF07090C)

    // text
    val Text = Color(0xFFEEF4F8)
    val Soft = Color(0xFFB9C5CE)
    val Muted = Color(0xFF7F8D98)
    val Dim = Color(0xFF56636D)

    // accents
    val Cyan = Color(0xFF4FD8FF)
    val Amber = Color(0xFFFFC35A)
    val Green = Color(0xFF5FF2B8)
    val Red = Color(0xFFFF6B6B)
}
