package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.VoiceRecorder

/** Stops the recorder and hands the recording on; [kind] 0 stops with `false`, anything else with `true`. */
internal class ThreadPanelLambda34(
    private val function: (VoiceRecorder.Recording?) -> Unit,
    private val recorder: VoiceRecorder,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        // Whatever stop returns, null included, goes straight to function; every kind other than 0
        // stops with true.
        when (kind) {
            0 -> function(recorder.stop(false))
            else -> function(recorder.stop(true))
        }
    }
}
