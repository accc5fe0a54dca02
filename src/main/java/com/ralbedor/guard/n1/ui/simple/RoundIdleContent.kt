/*
 * Stores the arguments of RoundIdle, including its column scope and composable content, and on
 * invoke calls RoundIdle with them and with the stored changed mask with its lowest bit set.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.PatrolPointActions

class RoundIdleContent(
    private val columnScope: ColumnScopeInstance,
    private val state: DutyUiState,
    private val actions: RondaActions,
    private val pointActions: PatrolPointActions,
    private val content: @Composable () -> Unit,
    private val changed: Int,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(
        composer: ComposerImpl,
        intValue: Int,
    ): Unit {
        // With changed = 0, the mask passed to updateChangedFlags is 0b1.
        RoundIdle(columnScope, state, actions, pointActions, content, composer, AnchoredGroupPath.updateChangedFlags(changed or 0b1))
    }
}
