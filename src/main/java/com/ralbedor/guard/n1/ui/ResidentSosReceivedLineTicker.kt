package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

/**
 * Publishes the current time once per second, starting one second after launch.
 */
internal suspend fun ProduceStateScope<Long>.tickNow() {
    delay(1000L)
    // Never ends on its own; stops only when the produceState coroutine is cancelled.
    while (true) {
        value = System.currentTimeMillis()
        delay(1000L)
    }
}
