/*
 * One named scan step; new steps start Pending with empty detail.
 */
package de.weldavio.u515.data

data class ScanStep(
    val id: String,
    val title: String,
    val status: StepStatus = StepStatus.Pending,
    val detail: String = "",
)
