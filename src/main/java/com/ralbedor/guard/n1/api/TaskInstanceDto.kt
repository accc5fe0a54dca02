/*
 * Kotlinx-serializable record of one task instance: times and status stay plain strings, and the
 * completion fields and photo URI default to null when absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class TaskInstanceDto(
    val id: String,
    val taskId: String,
    val siteId: String,
    val title: String,
    val instructions: String,
    val dueAt: String,
    val status: String,
    val completedAt: String? = null,
    val completedBy: String? = null,
    val photoUri: String? = null,
)
