package de.weldavio.u515.data

import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** Common surface a data source must provide. */
interface VehicleSource {
    val state: StateFlow<VehicleState>

    /** Diagnostic findings; may be empty. */
    fun diagnostics(): String = ""

    /** Guided health scan; reports progress via onSteps, returns structured report. */
    suspend fun scan(onSteps: (List<ScanStep>) -> Unit): ScanReport

    /** Clears stored fault codes. */
    suspend fun clearFaults(): Boolean

    val research: StateFlow<ResearchState>
    /**
     * These default to no-ops, so a source without research support only has to supply the
     * research flow.
     */
    fun startResearch(outputDir: File) {}
    fun stopResearch() {}
    fun markFan(on: Boolean) {}

    suspend fun run()
}
