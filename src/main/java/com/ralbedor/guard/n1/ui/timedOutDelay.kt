/*
 * Suspends for value milliseconds via delay; zero or negative returns at once.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.delay

internal suspend fun timedOutDelay(value: Long) {
    delay(value)
}
