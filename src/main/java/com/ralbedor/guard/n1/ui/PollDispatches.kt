package com.ralbedor.guard.n1.ui

/** Dispatch-inbox poll loop: refresh immediately, then every 60 s while the live push channel is
 * up and every 15 s while it is not. Runs until cancelled. */
internal suspend fun DutyViewModel.pollDispatches(live: Boolean) {
    refreshDispatches()
    while (true) {
        // The interval is fixed for this call; another live value needs another call.
        kotlinx.coroutines.delay(if (live) 60_000L else 15_000L)
        refreshDispatches()
    }
}
