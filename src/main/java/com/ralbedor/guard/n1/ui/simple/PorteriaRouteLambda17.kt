/*
 * Two wrappers render the ask content and then the page notices into the same column scope, so
 * notices are drawn below the asks.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class PorteriaInicioLambda(
    private val asks: @Composable ColumnScope.() -> Unit,
    private val pageNotices: @Composable ColumnScope.() -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        asks(scope)
        pageNotices(scope)
    }
}

class PorteriaRouteLambda17(
    private val asks: @Composable ColumnScope.() -> Unit,
    private val pageNotices: (@Composable ColumnScope.() -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        asks(scope)
        // With no notices given, only the asks are drawn.
        if (pageNotices != null) {
            pageNotices.invoke(scope)
        }
    }
}
