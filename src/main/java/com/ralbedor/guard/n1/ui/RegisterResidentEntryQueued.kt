package com.ralbedor.guard.n1.ui

/**
 * Registers a resident's entry for the given unit through Porteria.
 */
suspend fun DutyViewModel.registerResidentEntryQueued(unitId: String, personId: String, vehicleId: String?) =
    porteria.registerResident(unitId, personId, vehicleId)
