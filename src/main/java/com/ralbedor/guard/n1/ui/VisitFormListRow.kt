/*
 * Renders AccessPointRow from the list, the selected value and the select callback; every kind
 * value passes the same three arguments.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composable

private class VisitFormListRow(private val list: List<AccessPoint>, private val selected: String, private val onSelect: (String) -> Unit, private val kind: Int) {
    @Composable
    operator fun invoke() = when (kind) {
        0 -> AccessPointRow(list, selected, onSelect)
        else -> AccessPointRow(list, selected, onSelect)
    }
}
