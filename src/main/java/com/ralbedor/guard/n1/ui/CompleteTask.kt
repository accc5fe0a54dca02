/*
 * Completes a task: persists its outbox item on the IO dispatcher, shows it as queued, then asks
 * the model to send queued items.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.TaskOutboxItem
import com.ralbedor.guard.n1.task.TaskInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun completeTask(
    model: DutyViewModel,
    instanceId: String,
    item: TaskOutboxItem,
    task: TaskInstance,
) {
    try {
        withContext(Dispatchers.IO) { completeTaskPersist(model, item) }
        model._state.update { it.copy(statusMessage = "${task.title} · en cola", errorMessage = null) }
    } finally {
        // Runs even when persisting throws, so the instance is not left marked in flight.
        model.taskCompletionsInFlight.remove(instanceId)
    }
    model.sendQueued(true)
}
