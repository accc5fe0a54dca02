package com.ralbedor.guard.n1.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/** Repite la vigilancia del hilo principal mientras la pantalla está STARTED. */
internal suspend fun MainActivity.watchMainThreadWhileStarted() {
    // The watch is cancelled when the screen stops and restarted when it returns.
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        this@watchMainThreadWhileStarted.watchMainThreadOnDefault()
    }
}
