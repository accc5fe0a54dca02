package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.delay

// Clears the typing indicator after five seconds.
internal suspend fun ThreadsViewModel.typingPulse() {
    // A cancellation during this delay skips the clear below.
    delay(5_000)
    typingIn.value = null
}
