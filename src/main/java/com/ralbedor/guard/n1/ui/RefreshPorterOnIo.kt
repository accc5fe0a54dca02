/*
 * Runs the porter desk hydrate-and-refresh sequence on the IO dispatcher, suspending until done.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DutyViewModel.refreshPorterOnIo() {
    withContext(Dispatchers.IO) { refreshPorterDesks() }
}
