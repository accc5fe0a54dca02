package com.ralbedor.guard.n1.ui

import kotlin.coroutines.cancellation.CancellationException

/**
 * Any failure other than cancellation reads as an empty list, same as having no alerts.
 */
suspend fun syncResidentSosOwed(c: DutyViewModel, account: String) = try {
    c.residentSos.alerts(account)
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    emptyList()
}
