/*
 * Moves the porter entry undo onto the IO dispatcher, suspending until it finishes.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun undoPorterEntryOnIo(c: DutyViewModel) {
    withContext(Dispatchers.IO) { undoPorterEntryWork(c) }
}
