/*
 * Hands a scanned pass payload, untouched, to porteria.admitPass in a viewModelScope coroutine,
 * and discards any value admitPass returns.
 */
package com.ralbedor.guard.n1.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Resident-pass admission from the scanner. The verification runs on the IO
 * dispatcher, never the main thread.
 */
internal fun DutyViewModel.admitPorterPass(payload: String) {
    viewModelScope.launch {
        withContext(Dispatchers.IO) { porteria.admitPass(payload) }
    }
}
