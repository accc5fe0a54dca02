/*
 * Keeps _ui in step with state, marking it active only while it is both visible and the screen has
 * started.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun ThreadsViewModel.observeState() {
    combine(state, visible, screenStarted) { uiState, shown, started ->
        uiState.copy(active = shown && started)
    }
        .distinctUntilChanged()
        .collect { next ->
            _ui.value = next
        }
}
