/*
 * Re-invokes MessageOptions on recomposition. It passes the stored message and its seven callbacks
 * back in the order they were captured, along with the composer.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.threads.MessageUi

/** Recomposition restart lambda for [MessageOptions]. */
internal class ThreadPanelLambda2(
    private val message: MessageUi,
    private val onEdit: () -> Unit,
    private val onCopy: () -> Unit,
    private val onForward: () -> Unit,
    private val onDelete: () -> Unit,
    private val onReact: (String) -> Unit,
    private val onReply: () -> Unit,
    private val onInfo: () -> Unit,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * This lambda captures no changed mask. It passes a fixed 9 to updateChangedFlags and ignores
     * the incoming flags.
     */
    override fun invoke(composer: ComposerImpl, flags: Int): Unit = MessageOptions(
        message, onEdit, onCopy, onForward, onDelete, onReact, onReply, onInfo, composer,
        AnchoredGroupPath.updateChangedFlags(9),
    )
}
