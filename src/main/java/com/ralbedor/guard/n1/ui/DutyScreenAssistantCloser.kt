/*
 * Clears the assistant's open flag, as a coroutine-scope block, when no assistant action exists or
 * the phase is not working.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class DutyScreenAssistantCloser(
    private val onAssistant: (() -> Unit)?,
    private val state: DutyUiState,
    private val assistantOpen: MutableState<Boolean>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // It only ever writes false, so it can close the assistant but never open it.
        if (onAssistant == null || !state.phase.working) assistantOpen.value = false
    }
}
