/*
 * Calls PhoneCounters.add for the key, and any exception it throws is dropped so a counter failure
 * never reaches the caller.
 */
package com.ralbedor.guard.n1.ui

import android.app.Application
import com.ralbedor.guard.n1.sync.PhoneCounters

class DutyViewModelCountForPilot1(
    private val app: Application,
    private val key: String,
) {
    suspend fun invoke() {
        runCatching { PhoneCounters.add(app, key) }
    }
}
