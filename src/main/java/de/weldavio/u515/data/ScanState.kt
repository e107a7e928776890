/*
 * Immutable scan status whose progress is derived from how many steps have finished.
 */
package de.weldavio.u515.data

data class ScanState(
    val running: Boolean = false,
    val steps: List<ScanStep> = emptyList(),
    val report: ScanReport? = null,
    val error: String? = null,
) {
    /**
     * Fraction of steps no longer Pending or Running, and 0 with no steps; for example, 2 finished
     * of 4 gives 0.5.
     */
    val progress: Float
        get() = if (steps.isEmpty()) 0f
        else steps.count { it.status != StepStatus.Pending && it.status != StepStatus.Running }
            .toFloat() / steps.size
}
