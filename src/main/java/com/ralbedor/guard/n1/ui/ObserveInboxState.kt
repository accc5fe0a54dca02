package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadLive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Follows the live inbox signals while a guard is signed in;
 * a change or sign-out cancels the subscription via collectLatest. On
 * teardown (`finally`) [inboxLive] is set back to false.
 */
internal suspend fun DutyViewModel.observeInboxState() {
    // Resubscribes only when the signed-in account changes, not on every state emission.
    sessionProfile.map { it?.accountId }.distinctUntilChanged().collectLatest { account ->
        if (account == null) return@collectLatest
        try {
            // inboxLive is set true only from the callback given to signals.
            ThreadLive.signals({ api }) { this@observeInboxState.inboxLive.value = true }
                .collect { this@observeInboxState.onInboxSignal(it) } // healthy until cancelled on sign-out
        } finally {
            // This also runs on cancellation, and collectLatest waits for it, so the flag is
            // cleared before the next subscription starts.
            this@observeInboxState.inboxLive.value = false
        }
    }
}
