package de.weldavio.u515.ui

import de.weldavio.u515.DashboardViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class UpdateOil(
    private val viewModel: DashboardViewModel
) : FunctionReferenceImpl(3, viewModel, DashboardViewModel::class.java, "updateOil", "updateOil(Ljava/lang/Long;Ljava/lang/Long;Ljava/lang/Integer;)V", 0),
    Function3<Long?, Long?, Int?, kotlin.Unit> {
    /**
     * The descriptor uses boxed Long and Integer, so any argument may be null, and nulls are
     * forwarded as given.
     */
    public operator override fun invoke(changedAt: Long?, checkedAt: Long?, interval: Int?) {
        viewModel.updateOil(changedAt, checkedAt, interval)
    }
}
