package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reloads today's Porteria entries while this guard owns a duty.
 */
suspend fun DutyViewModel.refreshVisitsTodayInBackground() {
    withContext(Dispatchers.IO) {
        // Skips the reload when this guard owns no duty.
        if (ownedDuty() == null) return@withContext
        porteria.refreshRecent()
    }
}
