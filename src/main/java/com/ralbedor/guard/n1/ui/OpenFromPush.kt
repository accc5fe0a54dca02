package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Target of a push tap: resolves the unit's label on the IO dispatcher via [openFromPushLabel],
 * then publishes the unit with that label (empty when none was found) to [openUnit].
 */
internal suspend fun ThreadsViewModel.openThread(ref: ThreadRef.Unit, acct: String) {
    // The label lookup runs on the IO dispatcher; only the result is published.
    val label = withContext(Dispatchers.IO) { openFromPushLabel(acct, ref) }
    // A missing label still opens the unit, shown with an empty label.
    openUnit.value = ref to (label ?: "")
}
