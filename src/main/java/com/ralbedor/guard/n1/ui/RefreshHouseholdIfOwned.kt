package com.ralbedor.guard.n1.ui

/** Refetches the porteria household; no-op when not on duty. */
internal suspend fun DutyViewModel.refreshHouseholdIfOwned() {
    // The value from ownedDuty is only checked for null and is not passed on.
    ownedDuty()?.let { porteria.refreshHousehold() }
}
