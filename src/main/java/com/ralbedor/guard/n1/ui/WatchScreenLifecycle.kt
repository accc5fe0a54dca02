package com.ralbedor.guard.n1.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/** Repite watchScreenStarted cada vez que la pantalla pasa a STARTED. */
internal suspend fun MainActivity.watchScreenLifecycle() {
    // The block is cancelled below STARTED and started fresh on each return.
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        watchScreenStarted(activity = this@watchScreenLifecycle)
    }
}
