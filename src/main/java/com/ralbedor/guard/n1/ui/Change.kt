/*
 * Runs an account change on the IO dispatcher and turns its result into the short message shown
 * through blocked, clearing it on success.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ChangeResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ThreadsViewModel.change(run: suspend (String) -> ChangeResult, acct: String) {
    // runChange turns any failure other than cancellation into Offline, so a thrown error shows
    // "Sin conexión"; a rejection code not listed below falls back to "No se pudo".
    blocked.value = when (val result = withContext(Dispatchers.IO) { runChange(run, acct) }) {
        ChangeResult.Done -> null
        ChangeResult.Offline -> "Sin conexión"
        is ChangeResult.Rejected -> when (result.code) {
            "delete_window_closed" -> "Pasó la hora"
            "urgent_message_kept" -> "Apoyo no borrable"
            else -> "No se pudo"
        }
    }
}
