/*
 * Pairs a task instance with its sync state and overdue flag.
 */
package com.ralbedor.guard.n1.task

data class TaskCardItem(
    val task: TaskInstance,
    val sync: TaskSyncState,
    val overdue: Boolean,
)
