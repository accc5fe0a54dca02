/*
 * Exposes SystemClock.elapsedRealtime as a function: milliseconds since boot, counting deep sleep.
 */
package com.ralbedor.guard.n1.ui

import android.os.SystemClock

@JvmField
val elapsedRealtimeClock: () -> Long = SystemClock::elapsedRealtime
