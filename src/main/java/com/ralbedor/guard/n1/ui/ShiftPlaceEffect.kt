/*
 * Collapses the round map whenever the shared place state holds anything other than Patrol. It
 * reads the place once per call and does not observe it, so the value in effect is the one at the
 * moment run is called.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.ui.simple.RoundMapUi

/**
 * The effect run by the on-duty shell when the duty place changes.
 */
class ShiftPlaceEffect(
    private val roundMap: RoundMapUi,
    private val place: MutableState<DutyPlace>,
) {
    /**
     * Collapses the round map whenever the guard is anywhere but on patrol.
     */
    fun run() {
        if (place.value != DutyPlace.Patrol) roundMap.expanded = false
    }
}
