/*
 * Re-runs HandOverPage with the captured column scope, state, actions, content and onDone
 * callback.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import com.ralbedor.guard.n1.ui.DutyUiState

class EncomiendaRouteLambda81(
    private val column: ColumnScopeInstance,
    private val state: DutyUiState,
    private val actions: GateActions,
    private val content: String,
    private val onDone: Function0<*>,
    private val changed: Int,
    private val classId: Int
) : Function2<Any?, Any?, Unit> {
    override fun invoke(
        p1: Any?,
        p2: Any?
    ) {
        // The first argument has to be the ComposerImpl and the second is ignored. The changed
        // mask gets its lowest bit set before updateChangedFlags.
        HandOverPage(
            column,
            state,
            actions,
            content,
            onDone,
            p1 as ComposerImpl, updateChangedFlags(changed or 0b0001)
        )
    }
}
