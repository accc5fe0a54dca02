/*
 * Re-invokes UnreadDivider for kind 0 and RowTile for any other kind, passing the stored int.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.ui.simple.RowTile

/** Recomposition restart lambda for [UnreadDivider] ([kind] 0) or [RowTile]. */
internal class ThreadPanelLambda3(
    private val value: Int,
    private val kind: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, flags: Int) {
        when (kind) {
            // Both targets take the flags before the composer, the reverse of the other restart
            // lambdas here.
            0 -> UnreadDivider(value, AnchoredGroupPath.updateChangedFlags(1), composer)
            else -> RowTile(value, AnchoredGroupPath.updateChangedFlags(1), composer)
        }
    }
}
