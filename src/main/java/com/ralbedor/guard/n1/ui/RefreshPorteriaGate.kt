package com.ralbedor.guard.n1.ui

/**
 * Refresca el gate de la porteria.
 */
suspend fun DutyViewModel.refreshPorteriaGate() {
    // Suspends for the whole gate refresh, so push collection launches it separately.
    porteria.refreshGate()
}
