/*
 * Wraps DashboardViewModel.clearFaults as a zero-argument callback bound to one view model
 * instance, so UI code can pass it around.
 */
package de.weldavio.u515.ui

import de.weldavio.u515.DashboardViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ClearFaults(
    private val viewModel: DashboardViewModel
) : FunctionReferenceImpl(0, viewModel, DashboardViewModel::class.java, "clearFaults", "clearFaults()V", 0),
    Function0<Unit> {
    operator override fun invoke() {
        viewModel.clearFaults()
    }
}
