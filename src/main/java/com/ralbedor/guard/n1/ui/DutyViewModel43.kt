/*
 * Stores each handover listing built for the account and state, together with a note input seeded
 * from that listing.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.update

private class DutyViewModel43(val viewModel: DutyViewModel) {
    suspend operator fun invoke() {
        // update can rerun its lambda under contention, so the note is seeded from the freshest
        // state.
        viewModel.forAccountAnd(
            { it.toHandoverUiOrNull() },
            emptyList(),
        ) { area, uiState -> viewModel.toListingsUi(uiState, area) }
            .collect { nextUi ->
                viewModel._state.update { current ->
                    current.copy(
                        handover = nextUi,
                        handoverNote = seedHandoverNoteInput(current, nextUi),
                    )
                }
            }

    }
}
