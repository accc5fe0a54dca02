/*
 * Click handler that opens the label editor for one unit by passing an ItemEditor that carries the
 * unit's id.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.porter.HouseholdUnit

internal class UnitEditLambda(
    private val onEdit: (ItemEditor) -> Unit,
    private val unit: HouseholdUnit
) : () -> Unit {
    override fun invoke() {
        return onEdit(ItemEditor(
        unitId = unit.unitId,
        kind = EditKind.Label,
      ))
    }
}
