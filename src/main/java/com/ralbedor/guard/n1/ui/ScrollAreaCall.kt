/*
 * Defers a call to ScrollArea_PfoAEA0 by storing its arguments and replaying them when invoked as
 * a (Composer, Int) function.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

private class ScrollAreaCall(
    val title: String,
    val showDivider: Boolean,
    val insets: WindowInsets,
    val validate: Modifier,
    val clip: Int,
    val scale: Float,
    val scaleX: ComposableLambdaImpl,
    val shape: Int,
    val device: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The stored shape value is ORed with 1 before becoming the changed flags, so the lowest
        // bit is always set; for example, shape 6 gives 7. device is passed after the flags, not
        // before them.
        val _changed = AnchoredGroupPath.updateChangedFlags(shape or 1)
        ScrollArea_PfoAEA0(title,
            showDivider,
            insets,
            validate,
            clip,
            scale,
            scaleX,
            composer,
            _changed,
            device
        )
    }
}
