/*
 * Reports NoCamera once the frame watchdog's last frame time is at least 10 s old, and does
 * nothing without camera permission.
 */
package com.ralbedor.guard.n1.face

import android.os.SystemClock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

suspend fun watchCameraFrames(watch: FrameWatchdog, granted: MutableState<Boolean>, failed: State<(com.ralbedor.guard.n1.face.CaptureFailure) -> Unit>) {
    if (!granted.value) return
    // Polls every 500 ms until no frame has arrived for 10 s.
    while (true) {
        // For example, lastAtMs 1000 and now 11000 gives exactly 10000, which already counts as
        // stalled.
        if (SystemClock.elapsedRealtime() - watch.lastAtMs >= 10000L) {
            failed.value(CaptureFailure.NoCamera)
            return
        }
        delay(500L)
    }
}
