/*
 * Asks the assistant to refresh only when the duty phase is working and the device is online.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.assistant.AssistantActions

private suspend fun refreshAssistantIfWorking(
    state: DutyUiState,
    online: Boolean,
    assistantActions: AssistantActions
) {
    if (state.phase.working && online) {
        assistantActions.refresh()
    }
}
