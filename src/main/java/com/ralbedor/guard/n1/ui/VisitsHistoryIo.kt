/*
 * Runs the visit-history load on the IO dispatcher, suspending until it finishes.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.HistoryAsk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchVisitsHistory(model: DutyViewModel, ask: HistoryAsk) = withContext(Dispatchers.IO) {
  loadVisitsHistory(model, ask)
}
