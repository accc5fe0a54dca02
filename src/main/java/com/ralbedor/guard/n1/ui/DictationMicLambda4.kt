/*
 * One-argument callback for dictation. Id 0 handles the RECORD_AUDIO permission result, and any
 * other id registers a dispose handler that stops the controller.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.DisposableEffectScope

import com.ralbedor.guard.n1.dictation.DictationController
import com.ralbedor.guard.n1.dictation.DictationState

class DictationMicLambda4(
    private val controller: DictationController,
    private val classId: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? =
        when (classId) {
            0 -> {
                val c = controller
                val granted = p1 as Boolean
                // The answer is used only while the controller still waits in AskingPermission;
                // otherwise it is dropped. Granted starts listening, and refused sets
                // PermissionDenied.
                if (c.state == DictationState.AskingPermission) {
                    when {
                        granted -> c.listen()

                        else -> c.state = DictationState.PermissionDenied
                    }
                }
                Unit
            }
            else -> (p1 as DisposableEffectScope).onDispose { controller.stop() }
        }
}
