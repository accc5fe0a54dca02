/*
 * Restarts VoiceRecording on recomposition with the captured recording callback and the composer
 * it receives. It ignores the incoming flags and always passes updateChangedFlags(1).
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.threads.VoiceRecorder

/** Recomposition restart lambda for [VoiceRecording]. */
internal class ThreadPanelLambda32(
    private val function: (VoiceRecorder.Recording?) -> Unit,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, flags: Int): Unit =
        VoiceRecording(function, composer, AnchoredGroupPath.updateChangedFlags(1))
}
