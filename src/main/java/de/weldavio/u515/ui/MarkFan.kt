/*
 * Bound one-argument callback forwarding a Boolean flag to DashboardViewModel.markFan; the
 * superclass records arity 1 and the signature markFan(Z)V for reflection.
 */
package de.weldavio.u515.ui

import de.weldavio.u515.DashboardViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MarkFan(
    private val viewModel: DashboardViewModel
) : FunctionReferenceImpl(1, viewModel, DashboardViewModel::class.java, "markFan", "markFan(Z)V", 0),
    Function1<Boolean, Unit> {
    operator override fun invoke(marked: Boolean) {
        viewModel.markFan(marked)
    }
}
