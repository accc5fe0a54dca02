package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

// Reads the shown thread on entry, then re-reads it every 5s while the live stream is
// down or reads are failing. A change of the shown thread cancels the current loop.
internal suspend fun ThreadsViewModel.collectThreadRefs() {
    // Only a change in the shown thread restarts the loop, not every input change.
    combine(visible, screenStarted, account) { r, o, a -> threadToShow(r, o, a) }
        .distinctUntilChanged().collectLatest { show ->
        ThreadScreen.showing = show?.let { accountId() to it }
        if (show == null) return@collectLatest
        refresh(show)
        while (true) {
            // Wait until the stream is not live or reads are failing.
            streamLive.combine(readFailing) { live, failing -> !live || failing }.first { it }
            delay(5000L)
            // Checked again after the wait, since the stream may have come back within those 5s.
            if (!streamLive.value || readFailing.value) {
                refresh(show)
            }
        }
    }
}
