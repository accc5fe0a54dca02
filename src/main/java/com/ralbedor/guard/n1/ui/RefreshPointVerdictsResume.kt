package com.ralbedor.guard.n1.ui

/** Reloads the point verdicts. */
internal suspend fun DutyViewModel.refreshPointVerdictsResume() {
    // Delegates unchanged, on whatever dispatcher the caller is running.
    refreshPointVerdicts()
}
