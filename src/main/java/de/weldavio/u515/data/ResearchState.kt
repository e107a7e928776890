/*
 * Immutable snapshot of a research run; the defaults (not running, phase "Idle", zero counts, no
 * error, path or trace) describe an idle run.
 */
package de.weldavio.u515.data

data class ResearchState(
    val running: Boolean = false,
    val phase: String = "Idle",
    val groups: Int = 0,
    val sweeps: Int = 0,
    val samples: Int = 0,
    val fanOnMarks: Int = 0,
    val fanOffMarks: Int = 0,
    val elapsedSec: Int = 0,
    val error: String? = null,
    val filePath: String? = null,
    /** Recent trace lines. */
    val trace: List<String> = emptyList(),
)
