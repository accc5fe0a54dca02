/*
 * Lets Compose re-run VoicePlayer with the five stored arguments, the composer from p1 and changed
 * flags of 1.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

import com.ralbedor.guard.n1.threads.ThreadRef

// Recomposition entry for VoicePlayer
class ThreadPanelLambda54(val arg0: ThreadRef, val arg1: String, val arg2: Long, val arg3: String?, val arg4: ThreadActions, i: Int, i1: Int) : Function2<Any?, Any?, Any?> {

    /**
     * Only i1 is kept. Both branches make the same call, so the selector does not change the
     * result, and i is not passed on.
     */
    val classId: Int = i1

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> { VoicePlayer(arg0, arg1, arg2, arg3, arg4, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(1)); return Unit }
            else -> { VoicePlayer(arg0, arg1, arg2, arg3, arg4, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(1)); return Unit }
        }
    }


}
