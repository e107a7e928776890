/*
 * Holds shared colours as opaque ARGB constants in one object: a background, four text shades and
 * four accent colours, each referenced by name.
 */
package de.weldavio.u515.ui

import androidx.compose.ui.graphics.Color

object Palette {
    val bg = Color(0xFF07090C)

    // text
    val text = Color(0xFFEEF4F8)
    val soft = Color(0xFFB9C5CE)
    val muted = Color(0xFF7F8D98)
    val dim = Color(0xFF56636D)

    // accents
    val cyan = Color(0xFF4FD8FF)
    val amber = Color(0xFFFFC35A)
    val green = Color(0xFF5FF2B8)
    val red = Color(0xFFFF6B6B)
}
