/*
 * Serializable vehicle record; make, model and color default to null when missing from input.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class HouseholdVehicleDto(
    val id: String,
    val plate: String,
    val make: String? = null,
    val model: String? = null,
    val color: String? = null,
)
