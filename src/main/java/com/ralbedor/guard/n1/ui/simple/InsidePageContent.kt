/*
 * Stores every argument of one InsidePage call, from the column scope and UI state to the select,
 * back, open and mark callbacks, and replays that call with whichever composer invokes it.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

import com.ralbedor.guard.n1.porter.GateVisits
import com.ralbedor.guard.n1.porter.PorteriaUiState

class InsidePageContent(
    private val scope: androidx.compose.foundation.layout.ColumnScopeInstance,
    private val state: PorteriaUiState,
    private val active: Boolean,
    private val onSelect: (java.time.ZonedDateTime) -> Unit,
    private val onBack: () -> Unit,
    private val view: InsideView,
    private val now: java.time.Instant,
    private val visits: GateVisits,
    private val onOpen: (String) -> Unit,
    private val onMark: (String, com.ralbedor.guard.n1.porter.InsideList) -> Unit,
    private val bits: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        // The flags come from the captured bits rather than from the invoke argument, with bit 0
        // forced on before updateChangedFlags.
        val flags = AnchoredGroupPath.updateChangedFlags(bits or 0b1)
        InsidePage(scope, state, active, onSelect, onBack, view, now, visits, onOpen, onMark, composer, flags)
    }
}
