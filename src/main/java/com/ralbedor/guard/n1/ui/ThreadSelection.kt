package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadRef

// The visible thread, but only while the screen is started and an account is set.
internal fun threadToShow(visibleRef: ThreadRef?, screenStarted: Boolean, account: String): ThreadRef? =
    if (screenStarted && !account.isBlank()) visibleRef else null

// True while a thread is visible on a started screen with an account set.
internal fun threadShowing(visibleRef: ThreadRef?, screenStarted: Boolean, account: String): Boolean =
    screenStarted && !account.isBlank() && visibleRef != null

// The shown thread and its newest peer seq, when it still has unread entries.
// Central comes from the state's central thread; any other ref only matches the open unit.
internal fun selectedThread(
    state: ThreadsUiState,
    visibleRef: ThreadRef?,
    screenStarted: Boolean,
): Pair<ThreadRef, Long>? {
    // Unlike threadToShow, this ignores the account and checks only the started screen and visible
    // ref.
    val t = if (screenStarted && visibleRef != null) {
        if (visibleRef == ThreadRef.Central) {
            state.central
        } else {
            // A visible ref that no longer matches the open unit gives null rather than a stale
            // unit.
            state.openUnit?.takeIf { it.ref == visibleRef }
        }
    } else {
        null
    }
    // Read threads give null, so nothing is marked read when unread is zero.
    return t?.takeIf { it.unread > 0 }?.let { it.ref to it.newestPeerSeq }
}
