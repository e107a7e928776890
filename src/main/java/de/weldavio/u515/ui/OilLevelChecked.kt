/*
 * Wraps DashboardViewModel.oilLevelChecked as a zero-argument callback bound to one view model,
 * with arity 0 and signature recorded in the superclass.
 */
package de.weldavio.u515.ui

import de.weldavio.u515.DashboardViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class OilLevelChecked(
    private val viewModel: DashboardViewModel
) : FunctionReferenceImpl(0, viewModel, DashboardViewModel::class.java, "oilLevelChecked", "oilLevelChecked()V", 0),
    Function0<Unit> {
    operator override fun invoke() {
        viewModel.oilLevelChecked()
    }
}
