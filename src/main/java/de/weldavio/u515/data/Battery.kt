/*
 * Maps a resting battery voltage to a state-of-charge percentage: values outside the table are
 * clamped to 5 or 100, and values inside are linearly interpolated between the two bracketing
 * table points.
 */
package de.weldavio.u515.data

/**
 * SoC from ignition-off (resting) voltage. Monotonic piecewise-linear table.
 */
object Battery {
    private val table = listOf(
        11.51f to 10f, 11.66f to 20f, 11.81f to 30f, 11.96f to 40f, 12.10f to 50f,
        12.24f to 60f, 12.37f to 70f, 12.50f to 80f, 12.62f to 90f, 12.73f to 100f,
    )

    fun socFromRestVoltage(v: Float): Float {
        if (v <= table.first().first) return 5f
        if (v >= table.last().first) return 100f
        for (i in 1 until table.size) {
            val (v1, s1) = table[i]
            if (v <= v1) {
                val (v0, s0) = table[i - 1]
                // For example, 12.17 V lies between 12.10 and 12.24, so the result is 50 + 10 ×
                // 0.07 / 0.14 = 55 %.
                return s0 + (s1 - s0) * (v - v0) / (v1 - v0)
            }
        }
        return 100f
    }
}
