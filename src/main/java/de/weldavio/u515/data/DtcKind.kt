package de.weldavio.u515.data

/** Kind of a diagnostic trouble code. */
enum class DtcKind { Stored, Pending, Permanent }
