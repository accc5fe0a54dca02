/*
 * Serializable request body carrying only the label of a unit to create.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class UnitCreateRequest(
    val label: String,
)
