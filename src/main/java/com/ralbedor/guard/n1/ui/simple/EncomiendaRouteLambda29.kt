/*
 * Re-runs EncomiendaRoute with the column scope, state, actions, content, enabled flag, tab,
 * changed mask and defaults it captured.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import com.ralbedor.guard.n1.ui.DutyUiState

class EncomiendaRouteLambda29(
    private val column: ColumnScopeInstance,
    private val state: DutyUiState,
    private val actions: GateActions,
    private val content: Function3<*, *, *>,
    private val enabled: Boolean,
    private val tabId: Int,
    private val changed: Int,
    private val defaults: Int,
    private val classId: Int
) : Function2<Any?, Any?, Unit> {
    override fun invoke(
        p1: Any?,
        p2: Any?
    ) {
        // The first argument must be the ComposerImpl and the second is ignored. The changed mask
        // gets its lowest bit set before updateChangedFlags, while defaults passes through
        // untouched.
        EncomiendaRoute(
            column,
            state,
            actions,
            content,
            enabled,
            tabId,
            p1 as ComposerImpl, updateChangedFlags(changed or 0b0001)
        , defaults)
    }
}
