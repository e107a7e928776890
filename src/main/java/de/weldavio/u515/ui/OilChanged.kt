/*
 * Bound one-argument callback passing a Long to DashboardViewModel.oilChanged; the recorded
 * signature takes a primitive long, so this callback never accepts null.
 */
package de.weldavio.u515.ui

import de.weldavio.u515.DashboardViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class OilChanged(
    private val viewModel: DashboardViewModel
) : FunctionReferenceImpl(1, viewModel, DashboardViewModel::class.java, "oilChanged", "oilChanged(J)V", 0),
    Function1<Long, Unit> {
    operator override fun invoke(changedAt: Long) {
        viewModel.oilChanged(changedAt)
    }
}
