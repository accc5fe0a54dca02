/*
 * Immutable screen state holding the central thread, unit threads, the opened unit, a queued count
 * and a notice.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadUi

data class ThreadsUiState(
    val central: ThreadUi = ThreadUi(ThreadRef.Central, "Central"),
    val units: List<ThreadUi> = emptyList(),
    val openUnit: ThreadUi? = null,
    val queued: Int = 0,
    val notice: String? = null,
)
