package com.ralbedor.guard.n1.porter

/** A unit with its people, vehicles and parking bays. */
data class HouseholdUnit(
    val unitId: String,
    val unitLabel: String,
    val people: List<HouseholdPerson>,
    val vehicles: List<HouseholdVehicle>,
    val parkings: List<HouseholdParking>,
)
