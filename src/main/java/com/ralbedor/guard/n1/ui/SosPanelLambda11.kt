/*
 * Re-runs Hint_ww6aTOc with the captured arguments, passing the captured flags with bit 0 set and
 * extra unchanged as the last argument.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

// Recomposes the hint with the captured arguments and updated changed flags.
class SosPanelLambda11(
    private val column: ColumnScope,
    private val text: String,
    private val value: Int,
    private val duration: Long,
    private val changedFlags: Int,
    private val extra: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val impl = p1 as ComposerImpl
        // Only checks that p2 is an Int.
        p2 as Int
        AnchoredGroupPath.updateChangedFlags(changedFlags or 1).let { updatedChanged ->
            Hint_ww6aTOc(column, text, value, duration, impl, updatedChanged, extra)
        }
        // Unit is returned whatever Hint_ww6aTOc produces.
        return Unit
    }
}
