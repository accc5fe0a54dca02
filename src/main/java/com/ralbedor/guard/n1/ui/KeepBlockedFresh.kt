package com.ralbedor.guard.n1.ui

/**
 * Keeps the porter's blocked list fresh; the porter's loop does not return.
 */
suspend fun DutyViewModel.keepBlockedFresh() {
    porteria.keepBlockedFresh()
}
