/*
 * Feeds postSigning from the same account-and-state listing pipeline that fills handover,
 * replacing postSigning with each collected list.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.update

private class DutyViewModel44(val viewModel: DutyViewModel) {
    suspend operator fun invoke() {
        viewModel.forAccountAnd(
            { it.toHandoverUiOrNull() },
            emptyList(),
        ) { area, uiState -> viewModel.toListingsUi(uiState, area) }
            .collect { nextUi ->
                viewModel._state.update { it.copy(postSigning = nextUi) }
            }

    }
}
