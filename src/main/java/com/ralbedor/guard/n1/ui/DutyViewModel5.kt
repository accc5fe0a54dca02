/*
 * Toggles the clock-out routine to follow the on-duty flag in state.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

private class DutyViewModel5(val viewModel: DutyViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
            // The current flag triggers one call at start, then only flips do: false, true, true
            // starts once.
            viewModel._state
                .map { it.onDuty }
                .distinctUntilChanged()
                .collect { onDuty ->
                    if (onDuty) viewModel.startClockOut(scope) else viewModel.stopClockOut()
                }

    }
}
