package de.weldavio.u515

/** Was ein Hinweis für seinen Knopf tut. */
enum class NoticeAction { None, OpenScan, OilLevelChecked, OpenOil }
