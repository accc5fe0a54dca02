/*
 * Packs the arguments of one of six composables into a single object and renders that composable
 * when invoked. Each public constructor fixes a kind from 0 to 5 and stores its arguments in
 * values in declaration order. invoke casts the values back in the same order and calls the
 * matching composable; any kind outside 0 to 4 falls through to ChipSurface.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.porter.DoorCheckin
import com.ralbedor.guard.n1.porter.HouseholdHit
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.NewUnitMode
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.ui.simple.ChipSurface

/**
 * The primary constructor is private, so kind and the order of values always come from one of the
 * typed constructors below. That is what keeps the unchecked casts in invoke aligned with the
 * stored arguments.
 */
private class VisitFormComposeAction private constructor(
    private val kind: Int,
    vararg val values: Any,
) {
    constructor(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) : this(0, label, selected, modifier, onClick)
    constructor(checkin: DoorCheckin, uiState: PorteriaUiState, force: Boolean, actions: DoorActions) : this(1, checkin, uiState, force, actions)
    constructor(household: HouseholdUnit, force: Boolean, call: (Any?, Any?, Any?) -> Unit, pick: (Long) -> Unit) : this(2, household, force, call, pick)
    constructor(vehicle: HouseholdHit.Vehicle, force: Boolean, call: (Any?, Any?, Any?) -> Unit, pick: (Long) -> Unit) : this(3, vehicle, force, call, pick)
    constructor(mode: NewUnitMode, enabled: Boolean, div: Modifier, clear: () -> Unit) : this(4, mode, enabled, div, clear)
    /**
     * Kind 5 is reached only through the else branch of invoke, which renders ChipSurface with the
     * content lambda as its last argument.
     */
    constructor(onClick: () -> Unit, selected: Boolean, modifier: Modifier, content: @Composable () -> Unit) : this(5, onClick, selected, modifier, content)

    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> UnitField(values[0] as String, values[1] as Boolean, values[2] as Modifier, values[3] as () -> Unit)
            1 -> DoorCheckinCard(
                values[0] as DoorCheckin,
                values[1] as PorteriaUiState,
                values[2] as Boolean,
                values[3] as DoorActions,
            )
            2 -> UnitHit(values[0] as HouseholdUnit, values[1] as Boolean, values[2] as (Any?, Any?, Any?) -> Unit, values[3] as (Long) -> Unit)
            3 -> VehicleHit(values[0] as HouseholdHit.Vehicle, values[1] as Boolean, values[2] as (Any?, Any?, Any?) -> Unit, values[3] as (Long) -> Unit)
            4 -> NewUnitButton(values[0] as NewUnitMode, values[1] as Boolean, values[2] as Modifier, values[3] as () -> Unit)
            else -> ChipSurface(
                values[0] as () -> Unit,
                values[1] as Boolean,
                values[2] as Modifier,
                values[3] as @Composable () -> Unit,
            )
        }
    }

}
