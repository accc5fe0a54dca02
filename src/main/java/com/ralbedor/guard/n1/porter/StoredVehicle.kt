/*
 * Serialized vehicle record that StoredUnit converts to and from HouseholdVehicle.
 */
package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/**
 * Make, model and color default to null when absent.
 */
@Serializable
data class StoredVehicle(
    val id: String,
    val plate: String,
    val make: String? = null,
    val model: String? = null,
    val color: String? = null,
)
