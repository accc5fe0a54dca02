package com.ralbedor.guard.n1.ui

/**
 * Lee la decisión de override.
 */
suspend fun DutyViewModel.awaitOverrideDecision() {
    // Suspends until readOverrideDecision returns, so push collection waits here.
    readOverrideDecision()
}
