/*
 * Wraps a DutyUiState and a task callback as a composable invoker that calls SosStep.TasksCard
 * with them, taking the same branch for every classId.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composable
import com.ralbedor.guard.n1.task.TaskCardItem

class TasksCardLambda0(val state: DutyUiState, val function: (TaskCardItem) -> Unit, changed: Int, val classId: Int) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> SosStep.TasksCard(state, function)
            else -> SosStep.TasksCard(state, function)
        }
    }
}
