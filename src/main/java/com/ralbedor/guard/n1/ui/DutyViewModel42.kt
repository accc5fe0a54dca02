/*
 * Reruns expireTransientStatus on each distinct observation draft, cancelling the previous run
 * when a newer draft arrives.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

private class DutyViewModel42(val viewModel: DutyViewModel) {
    suspend operator fun invoke() {
          // Equal drafts from unrelated state updates cause no restart.
          viewModel._state
            .map { it.observationDraft }
            .distinctUntilChanged()
            .collectLatest { expireTransientStatus(viewModel._state, it) }

    }
}
