/*
 * Copies each home-action list derived for the current account into the view model's shared state,
 * replacing the previous list.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update

private class DutyViewModel39(val viewModel: DutyViewModel) {
    suspend operator fun invoke() {
           // Emits one empty list, then completes.
           val emptyUi: Flow<List<HomeActionUi>> = flowOf(emptyList())
        viewModel.forAccount<List<HomeActionUi>>(emptyUi) { viewModel.homeActionsFor(it) }
            .collect { nextUi ->
                viewModel._state.update { it.copy(homeActions = nextUi) }
            }

    }
}
