/*
 * Replays a StopCard call with a stored size, modifier and composable content, passing flags on as
 * stored.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class StopCardContent(
    private val size: Dp,
    private val modifier: Modifier,
    private val content: @Composable () -> Unit,
    unused: Int,
    private val flags: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(
        composer: ComposerImpl,
        intValue: Int,
    ): Unit {
        // The mask here is the fixed value 391 and does not come from any constructor argument, so
        // every call gives StopCard the same mask.
        StopCard(
            size,
            modifier,
            content,
            composer,
            AnchoredGroupPath.updateChangedFlags(391),
            flags,
        )
    }
}
