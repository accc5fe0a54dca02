/*
 * Wraps a composable lambda as a (Composer, Int) callable and, each time it is invoked, forwards
 * that lambda to one of four composables. The integer in modifier chooses which one. The incoming
 * changed argument is never used; each branch passes its own fixed value through
 * AnchoredGroupPath.updateChangedFlags.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl

import com.ralbedor.guard.n1.face.FaceOval
import com.ralbedor.guard.n1.ui.simple.MoreList
import com.ralbedor.guard.n1.ui.simple.TaskTabsHeader

// modifier selects which composable is rendered
private class DutyScreenContentCall(val content: ComposableLambdaImpl, val modifier: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Values 0, 1 and 2 pick specific targets. Any other value, negatives included, falls
        // through to TaskTabsHeader.
        when (modifier) {
            0 -> {
                val _changed = AnchoredGroupPath.updateChangedFlags(7)
                ScreenHeightPage(content,
                    composer,
                    _changed
                )
            }
            1 -> {
                val _changed = AnchoredGroupPath.updateChangedFlags(55)
                FaceOval(content,
                    composer,
                    _changed
                )
            }
            2 -> {
                val _changed = AnchoredGroupPath.updateChangedFlags(55)
                MoreList(content,
                    composer,
                    _changed
                )
            }
            else -> {
                val _changed = AnchoredGroupPath.updateChangedFlags(439)
                TaskTabsHeader(content,
                    composer,
                    _changed
                )
            }
        }
    }
}
