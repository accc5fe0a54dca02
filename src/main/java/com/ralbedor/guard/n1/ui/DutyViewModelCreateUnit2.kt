/*
 * Creates a unit through porteria. Only when the result is Ready does it reload the parcel and
 * resident desks, and it returns the result unchanged.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.NewUnitResult

class DutyViewModelCreateUnit2(
    private val model: DutyViewModel,
    private val label: String,
) {
    suspend fun invoke(): NewUnitResult {
        val result = model.porteria.createUnit(label)
        if (result is NewUnitResult.Ready) {
            model.parcelDesk.hydrate()
            model.residentDesk.hydrate()
        }
        return result
    }
}
