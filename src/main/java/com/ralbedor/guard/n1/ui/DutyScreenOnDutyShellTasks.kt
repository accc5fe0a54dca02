/*
 * Closes the task sheet once it has shown tasks, a stale dispatch inbox or a due item and all
 * three have since cleared.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.dutyShellTasks(tasks: List<com.ralbedor.guard.n1.api.DispatchDto>, state: DutyUiState, dueNow: Boolean, taskSheetHadContentState: MutableState<Boolean>, tasksOpenState: MutableState<Boolean>) {
    // The flag is only set here, never cleared, so a sheet opened with nothing in it stays open
    // until content appears and then goes.
    if (tasks.isNotEmpty() || state.dispatchInboxStale || dueNow) taskSheetHadContentState.value = true
    // Close the sheet once everything it showed has gone away.
    if (taskSheetHadContentState.value && tasks.isEmpty() && !state.dispatchInboxStale && !dueNow) tasksOpenState.value = false
}
