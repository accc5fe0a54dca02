package com.ralbedor.guard.n1.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

// Refresca la lista cada minuto mientras la pantalla está al menos iniciada.
public suspend fun watchRoster(lifecycle: LifecycleRegistry, onRefreshRoster: () -> Unit) {
  // The loop is cancelled below STARTED and starts again on each start. The delay comes first, so
  // each refresh lands 60 s later.
  lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
    while (true) {
      delay(60_000L)
      onRefreshRoster.invoke()
    }
  }
}
