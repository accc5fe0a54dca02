package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the marked row two seconds after it was set. */
internal suspend fun chatLogClearMarked(marked: MutableState<Long?>) {
    marked.value ?: return
    delay(2_000)
    marked.value = null
}
