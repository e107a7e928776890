package de.weldavio.u515.data

/**
 * Persisted user settings.
 *
 * @property capacityAh       battery capacity (Ah).
 * @property autoClose        close the app automatically.
 * @property matchDashboard   if on, use the speed offset; if off, show the raw CAN speed
 *                            (no offset).
 * @property speedOffsetPermille  CAN-speed offset vs. the dashboard, in ‰.
 * @property minBrightnessPct lower limit for the display brightness, in %.
 */
data class AppSettings(
    val demoMode: Boolean = true,
    val deviceAddress: String? = null,
    val deviceName: String? = null,
    val capacityAh: Int = 60,
    val autoClose: Boolean = true,
    val matchDashboard: Boolean = true,
    val speedOffsetPermille: Int = 40,
    val minBrightnessPct: Int = 45,
    val sounds: Boolean = true,
)
