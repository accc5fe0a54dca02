/*
 * Serializable record of two required strings; decoding fails if either is missing.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class HouseholdParkingDto(
    val id: String,
    val code: String
)
