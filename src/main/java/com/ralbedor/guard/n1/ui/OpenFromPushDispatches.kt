package com.ralbedor.guard.n1.ui

/** Dispatch push → refresh the dispatches. */
@kotlin.Suppress(names = ["RedundantSuspendModifier"])
internal suspend fun DutyViewModel.openFromPushDispatches() {
    // Takes no push data, so the refresh never depends on payload.
    refreshDispatches()
}
