/*
 * Restarts the Composer composable on recomposition. The eight captured arguments go back
 * unchanged with the composer, and the captured changed mask gets its low bit set before it is
 * passed on.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.threads.ThreadUi

/** Recomposition restart lambda for [Composer]. */
internal class ThreadPanelLambda14(
    private val ui: ThreadUi,
    private val actions: ThreadActions,
    private val isOwn: Boolean,
    private val text: String,
    private val timestamp: Long?,
    private val message: MessageUi,
    private val onFirst: () -> Unit,
    private val onSecond: () -> Unit,
    private val changed: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * The incoming flags are ignored. For example, a changed of 6 becomes 6 or 1 = 7 before
     * updateChangedFlags.
     */
    override fun invoke(composer: ComposerImpl, flags: Int): Unit = Composer(
        ui, actions, isOwn, text, timestamp, message, onFirst, onSecond, composer,
        AnchoredGroupPath.updateChangedFlags(changed or 1),
    )
}
