/*
 * Serializable result of completing a task, whose completion time, completer and photo fields
 * default to null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class TaskCompletionDto(
    val ok: Boolean,
    val id: String,
    val status: String,
    val completedAt: String? = null,
    val completedBy: String? = null,
    val photoUri: String? = null
)
