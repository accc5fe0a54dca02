/*
 * Click handler that passes the unit's id to the selection callback.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.porter.HouseholdUnit

internal class UnitIdLambda(
    private val onSelect: (String) -> Unit,
    private val unit: HouseholdUnit
) : () -> Unit {
    override fun invoke() {
        return onSelect(unit.unitId)
    }
}
