package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Renders the notices slot inside the route's column scope. */
internal class PorteriaNotices(
    private val notices: @Composable ColumnScope.() -> Unit,
    private val scope: ColumnScope,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Calls the slot with the captured ColumnScope as receiver, so that scope must belong to
        // the enclosing column.
        notices.invoke(scope)
    }
}
