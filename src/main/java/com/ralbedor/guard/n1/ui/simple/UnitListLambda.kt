/*
 * Wraps UnitList as a composable lambda that keeps the state and both callbacks, so the list can
 * be composed again later.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import com.ralbedor.guard.n1.porter.PorteriaUiState

internal class UnitListLambda(
    private val state: PorteriaUiState,
    private val onAction: () -> Unit,
    private val onPick: (String) -> Unit,
    private val flags: Int
) : (Composer, Int) -> Unit {
    override fun invoke(
        comp: Composer,
        changed: Int
    ) {
        // The incoming changed value is ignored; the stored flags, with the low bit set, go
        // through updateChangedFlags instead.
        return UnitList(
      state = state,
      onAction = onAction,
      onPick = onPick,
      comp = comp,
      changed =  updateChangedFlags(
        flags or 0x1
      ),
    )
    }
}
