package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState

/**
 * Cancels a running scan by clearing the flag; a capture that arrives afterwards is ignored by
 * [readCode].
 */
private fun cancelScan(scanning: MutableState<String>) {
    // Empty means no scan is running, and readCode acts only while this holds "id".
    scanning.value = ""
}
