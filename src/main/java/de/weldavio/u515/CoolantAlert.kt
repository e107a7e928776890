package de.weldavio.u515

/** The coolant warning on screen: [level] 1 (hot) or 2 (overheat) and the temperature shown. */
data class CoolantAlert(val level: Int, val coolantC: Float)
