/*
 * Reports a capture failure through the callback in state: kind 0 sends NoCamera and any other
 * kind sends Timeout.
 */
package com.ralbedor.guard.n1.face

import androidx.compose.runtime.MutableState

internal class CaptureFailureRunnable(
    private val state: MutableState<(CaptureFailure) -> Unit>,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> state.value(CaptureFailure.NoCamera)
            else -> state.value(CaptureFailure.Timeout)
        }
    }
}
