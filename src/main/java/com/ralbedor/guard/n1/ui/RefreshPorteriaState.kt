package com.ralbedor.guard.n1.ui

/** Refreshes the porteria door, then its open state. */
internal suspend fun DutyViewModel.refreshPorteriaState() {
    // The door refresh finishes before the open state is refreshed.
    refreshPorteriaDoor()
    porteria.refreshOpen()
}
