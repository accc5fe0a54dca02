/*
 * A household vehicle identified by its plate, with optional make, model and color.
 */
package com.ralbedor.guard.n1.porter

data class HouseholdVehicle(
    val id: String,
    val plate: String,
    val make: String?,
    val model: String?,
    val color: String?,
)
