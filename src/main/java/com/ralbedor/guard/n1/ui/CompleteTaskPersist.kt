/*
 * Copies a task outbox item's fields into a database entity and inserts it through the task outbox
 * DAO.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.TaskOutboxEntity
import com.ralbedor.guard.n1.outbox.TaskOutboxItem

internal suspend fun completeTaskPersist(model: DutyViewModel, item: TaskOutboxItem) {
    val entity = TaskOutboxEntity(
        item.clientEventId,
        item.instanceId,
        item.photoUri,
        item.createdAtEpochMs,
        item.accountId,
    )
    model.taskOutbox.dao.insert(entity)
}
