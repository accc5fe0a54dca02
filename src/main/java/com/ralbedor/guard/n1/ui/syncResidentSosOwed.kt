package com.ralbedor.guard.n1.ui

/**
 * Any failure reads as an empty list, same as having no alerts.
 */
suspend fun syncResidentSosOwed(c: DutyViewModel, account: String) = try {
    c.residentSos.alerts(account)
} catch (e: Throwable) {
    emptyList()
}
