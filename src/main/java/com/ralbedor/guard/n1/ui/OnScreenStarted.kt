package com.ralbedor.guard.n1.ui

/** A screen started observing: re-pull the inbox. */
suspend fun ThreadsViewModel.onScreenStarted() {
    // No state check guards this, so every call does a full refresh.
    refreshInbox()
}
