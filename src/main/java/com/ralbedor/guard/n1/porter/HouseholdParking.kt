package com.ralbedor.guard.n1.porter

/** Parking bay of a household unit. */
data class HouseholdParking(
    val id: String,
    val code: String,
)
