package com.ralbedor.guard.n1.porter

/** A search hit: a matching unit, person or vehicle. */
sealed interface HouseholdHit {
    /**
     * Person and Vehicle hits also carry the unit they belong to.
     */
    data class UnitMatch(val unit: HouseholdUnit) : HouseholdHit
    data class Person(val unit: HouseholdUnit, val person: HouseholdPerson) : HouseholdHit
    data class Vehicle(val unit: HouseholdUnit, val vehicle: HouseholdVehicle) : HouseholdHit
}
