/*
 * Records a chosen site unit into three captured states; every selector value runs the same
 * assignments, so classId has no effect on the outcome.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.SiteUnit

/**
 * Unit selection callback: stores the unit id, its notice, and clears the third state.
 */
class VisitFormLambda65(
    val first: MutableState<Any?>,
    val second: MutableState<Any?>,
    val third: MutableState<Any?>,
    val classId: Int,
) : (SiteUnit, Boolean) -> Unit {
    /**
     * The temporal flag only affects the notice text built by newUnitNotice, while the unit id is
     * stored unchanged and the third state is cleared to null.
     */
    override fun invoke(unit: SiteUnit, temporal: Boolean) {
        when (classId) {
            0 -> {
                first.value = unit.id
                second.value = newUnitNotice(unit.label, temporal)
                third.value = null
            }
            1 -> {
                first.value = unit.id
                second.value = newUnitNotice(unit.label, temporal)
                third.value = null
            }
            else -> {
                first.value = unit.id
                second.value = newUnitNotice(unit.label, temporal)
                third.value = null
            }
        }
    }
}
