/*
 * Provides the app's typography. Each of two font families is built from a single bundled variable
 * font resource, with one Font entry per listed weight whose weight axis is pinned to that same
 * weight. Two style factories wrap these families, and three preset styles are built from the
 * Inter factory.
 */
package de.weldavio.u515.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import de.weldavio.u515.R

private fun sairaFont(weight: Int) = Font(
    resId = R.font.saira,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

private fun interFont(weight: Int) = Font(
    resId = R.font.inter,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/** Saira at weights 200 to 600. */
val Saira = FontFamily(listOf(200, 300, 400, 500, 600).map(::sairaFont))

/** Inter at weights 400 to 600. */
val Inter = FontFamily(listOf(400, 500, 600).map(::interFont))

fun saira(
    size: Float, weight: Int, color: Color = Palette.text, spacingEm: Float = 0f,
) = TextStyle(
    color = color, fontSize = size.sp, fontWeight = FontWeight(weight),
    fontFamily = Saira, letterSpacing = spacingEm.em,
)

/**
 * Same shape as saira, but uses the Inter family and defaults to Palette.muted.
 */
fun inter(
    size: Float, weight: Int, color: Color = Palette.muted, spacingEm: Float = 0f,
) = TextStyle(
    color = color, fontSize = size.sp, fontWeight = FontWeight(weight),
    fontFamily = Inter, letterSpacing = spacingEm.em,
)

/**
 * Letter spacing is in em, so 0.26 at 11sp adds about 2.9sp between letters.
 */
val headerStyle: TextStyle = inter(11f, 600, Palette.muted, 0.26f)

val labelStyle: TextStyle = inter(10f, 600, Palette.muted, 0.24f)

val subStyle: TextStyle = inter(12f, 400, Palette.muted)
