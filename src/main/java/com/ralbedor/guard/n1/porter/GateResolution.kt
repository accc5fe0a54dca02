/*
 * Models the guard's outcome as five cases: four carry the record that matched, and Resident
 * carries both the unit and the person.
 */
package com.ralbedor.guard.n1.porter

/** The guard's choice — what the screen becomes. */
sealed interface GateResolution {
    data class Blocked(val hit: BlockedHit) : GateResolution
    data class Known(val visitor: KnownVisitor) : GateResolution
    data class Expected(val visit: AuthorizedVisit) : GateResolution
    data class Resident(val unit: HouseholdUnit, val person: HouseholdPerson) : GateResolution
    data object New : GateResolution
}
