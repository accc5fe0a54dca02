/*
 * Composable callback that calls one of two UI functions with its captured arguments, chosen by
 * classId. Ids 0 and 1 render DictateAction for a DictationController, and any other id renders
 * NetPill for a NetState. The target is cast only when invoked, so the id and the target's real
 * type must agree or the cast throws ClassCastException.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

import com.ralbedor.guard.n1.dictation.DictationController
import com.ralbedor.guard.n1.ui.simple.NetPill
import com.ralbedor.guard.n1.ui.simple.NetState

class DictationMicLambda0(
    private val target: Any,
    private val modifier: Modifier,
    private val size: Float,
    flags: Int,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(
        composer: ComposerImpl,
        changed: Int,
    ) {
        // Ids 0 and 1 take identical branches and pass the same fixed value to updateChangedFlags,
        // so either id gives the same result.
        when (classId) {
            0 -> {
                DictateAction(
                    target as DictationController,
                    modifier,
                    size,
                    composer,
                    updateChangedFlags(393),
                )
            }
            1 -> {
                DictateAction(
                    target as DictationController,
                    modifier,
                    size,
                    composer,
                    updateChangedFlags(393),
                )
            }
            else -> {
                NetPill(
                    target as NetState,
                    modifier,
                    size,
                    composer,
                    updateChangedFlags(1),
                )
            }
        }
    }
}
