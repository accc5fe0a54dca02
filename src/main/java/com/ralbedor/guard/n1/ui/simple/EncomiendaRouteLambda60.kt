/*
 * Re-runs DeskPage with the captured state, view and three callbacks.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import com.ralbedor.guard.n1.ui.DutyUiState

class EncomiendaRouteLambda60(
    private val state: DutyUiState,
    private val view: ParcelView,
    private val onSelect: Function1<*, *>,
    private val onBack: Function0<*>,
    private val onChange: Function1<*, *>,
    private val changed: Int,
    private val classId: Int
) : Function2<Any?, Any?, Unit> {
    override fun invoke(
        p1: Any?,
        p2: Any?
    ) {
        // The first argument must be the ComposerImpl and the second is ignored. The changed mask
        // is passed with its lowest bit set, through updateChangedFlags.
        DeskPage(
            state,
            view,
            onSelect,
            onBack,
            onChange,
            p1 as ComposerImpl, updateChangedFlags(changed or 0b0001)
        )
    }
}
