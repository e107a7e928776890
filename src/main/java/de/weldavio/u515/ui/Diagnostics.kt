/*
 * Binds DashboardViewModel.diagnostics to one view model as a zero-argument function returning its
 * String, recording name and JVM signature for reflection.
 */
package de.weldavio.u515.ui

import de.weldavio.u515.DashboardViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class Diagnostics(
    private val viewModel: DashboardViewModel
) : FunctionReferenceImpl(0, viewModel, DashboardViewModel::class.java, "diagnostics", "diagnostics()Ljava/lang/String;", 0),
    Function0<String> {
    operator override fun invoke(): String = viewModel.diagnostics()
}
