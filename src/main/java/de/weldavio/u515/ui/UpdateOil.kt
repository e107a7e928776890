/*
 * Bound three-argument callback forwarding odometer, change point and interval to
 * DashboardViewModel.updateOil unchanged; any of them may be null, which is why the recorded
 * signature uses boxed Long, Long and Integer.
 */
package de.weldavio.u515.ui

import de.weldavio.u515.DashboardViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class UpdateOil(
    private val viewModel: DashboardViewModel
) : FunctionReferenceImpl(3, viewModel, DashboardViewModel::class.java, "updateOil", "updateOil(Ljava/lang/Long;Ljava/lang/Long;Ljava/lang/Integer;)V", 0),
    Function3<Long?, Long?, Int?, Unit> {
    operator override fun invoke(odometerKm: Long?, changedAtKm: Long?, intervalKm: Int?) {
        viewModel.updateOil(odometerKm, changedAtKm, intervalKm)
    }
}
