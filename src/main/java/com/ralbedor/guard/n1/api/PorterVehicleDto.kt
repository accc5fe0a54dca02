/*
 * Serializable vehicle record where plate is required and make, model and color default to null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PorterVehicleDto(
    val plate: String,
    val make: String? = null,
    val model: String? = null,
    val color: String? = null,
)
