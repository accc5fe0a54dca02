/*
 * Re-runs HandoverRow for the captured pending row, taking the ComposerImpl from the first
 * argument. It passes updateChangedFlags of just the lowest bit rather than a captured mask.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import com.ralbedor.guard.n1.parcel.ParcelPendingRow

class EncomiendaRouteLambda9(
    private val row: ParcelPendingRow,
    changed: Int,
    private val classId: Int
) : Function2<Any?, Any?, Unit> {
    override fun invoke(
        p1: Any?,
        p2: Any?
    ) {
        HandoverRow(
            row,
            p1 as ComposerImpl, updateChangedFlags(0b0001)
        )
    }
}
