package com.ralbedor.guard.n1.ui

/**
 * Hydrates the porter, parcel and resident desks, then refreshes them when a duty is owned.
 */
internal suspend fun DutyViewModel.refreshPorterDesks() {
    porteria.hydrate()
    parcelDesk.hydrate()
    residentDesk.hydrate()
    // Hydration always runs; the refreshes run only while a duty is owned.
    ownedDuty() ?: return
    porteria.refreshUnits()
    porteria.refreshOpen()
    porteria.refreshBlocked()
    porteria.refreshGate()
    porteria.refreshHousehold()
    porteria.refreshKnownVisitors()
    porteria.refreshDoor()
    parcelDesk.refreshAtDesk()
    residentDesk.refresh()
}
