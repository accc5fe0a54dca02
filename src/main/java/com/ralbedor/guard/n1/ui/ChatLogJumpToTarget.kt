package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Scrolls to the bubble whose seq is the target and marks it, then clears
 * the pending quote jump and reports a requested jump as done.
 */
internal suspend fun chatLogJumpToTarget(
    target: Long?,
    rows: List<LogRow>,
    list: LazyListState,
    jump: Long?,
    onJumped: () -> Unit,
    marked: MutableState<Long?>,
    quoteJump: MutableState<Long?>,
) {
    target ?: return
    rows.indexOfFirst { row -> row is LogRow.Bubble && row.message.seq == target }
        .takeIf { it >= 0 }
        ?.let {
            list.animateScrollToItem(it)
            marked.value = target
        }
    quoteJump.value = null
    if (jump != null) onJumped()
}
