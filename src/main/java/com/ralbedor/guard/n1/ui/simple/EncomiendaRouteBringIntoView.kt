package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Brings the last parcel row into view inside the scrolling parcel list.
 */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun bringLastRowIntoView(lastRow: BringIntoViewRequester) {
    // Suspending call, so it must run inside a coroutine, such as a LaunchedEffect.
    lastRow.bringIntoView()
}
