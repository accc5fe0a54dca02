/*
 * Wraps a list of task instances; a missing tasks field decodes as an empty list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class TaskInstancesResponse(
    val tasks: List<TaskInstanceDto> = emptyList(),
)
