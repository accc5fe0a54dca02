package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.lazy.LazyListState

/** Animates the list back to its first item. */
internal suspend fun chatLogScrollToStart(list: LazyListState) {
    list.animateScrollToItem(0)
}
