/*
 * Runs saveBlockedEntry on IO and calls sendQueued(true) only when it returns true.
 */
package com.ralbedor.guard.n1.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Save and advance on success only. A blank reason surfaces the field error and stays
 * on-screen (saveBlockedEntry returned false before save), so the operator can supply a reason.
 */
internal fun DutyViewModel.allowBlockedEntry(reason: String) {
    viewModelScope.launch {
        val saved = withContext(Dispatchers.IO) { saveBlockedEntry(reason) }
        // A false result, from a missing warning, a bad reason or a failed save, triggers nothing
        // here.
        if (saved) {
            sendQueued(true)
        }
    }
}
