/*
 * One task instance for a site; completedAt and photoUri are nullable, and times are strings.
 */
package com.ralbedor.guard.n1.task

data class TaskInstance(
    val id: String,
    val taskId: String,
    val siteId: String,
    val title: String,
    val instructions: String,
    val dueAt: String,
    val status: TaskStatus,
    val completedAt: String?,
    val photoUri: String?,
)
