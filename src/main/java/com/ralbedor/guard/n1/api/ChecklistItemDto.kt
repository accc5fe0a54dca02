/*
 * Serializable item whose three fields are nullable and default to null, so absent keys still
 * decode.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistItemDto(
    val id: String? = null,
    val label: String? = null,
    val required: Boolean? = null,
)
