package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadLive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

// Subscribes to live thread signals while a thread is showing; any change clears the
// typing indicator and marks the stream as not live until it reports otherwise.
internal suspend fun ThreadsViewModel.collectTyping() {
    combine(visible, screenStarted, account) { r, o, a -> threadShowing(r, o, a) }
        .distinctUntilChanged().collectLatest { show ->
        showTyping(null)
        // Reset first, so refreshing keeps polling until the new subscription reports live.
        streamLive.value = false
        if (show) {
            // Suspends until the signal flow ends or a change in the shown thread cancels it.
            ThreadLive.signals({ api }) { live -> streamLive.value = live }
                .collect { signal -> onLiveSignal(signal) }
        }
    }
}
