package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads more visit history on the IO dispatcher. */
internal suspend fun DutyViewModel.moreVisitsHistory() {
    withContext(Dispatchers.IO) {
        // The qualified this passes the view model, not the withContext coroutine scope.
        this@moreVisitsHistory.loadMoreVisits()
    }
}
