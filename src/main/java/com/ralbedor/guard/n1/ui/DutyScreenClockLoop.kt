/*
 * Suspends forever and, after each one-second delay, writes the clock's current time into the
 * shared state.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState

import java.time.Clock
import java.time.OffsetDateTime

import kotlinx.coroutines.delay

private suspend fun tickClock(clock: Clock, now: MutableState<OffsetDateTime>) {
    while (true) {
        delay(1000)
        now.value = OffsetDateTime.now(clock)
    }
}
