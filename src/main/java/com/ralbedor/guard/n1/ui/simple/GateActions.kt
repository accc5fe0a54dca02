package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.DoorActions
import com.ralbedor.guard.n1.ui.HouseholdActions
import com.ralbedor.guard.n1.ui.PorteriaActions

/**
 * The porteria, door and household actions bundled together.
 */
internal data class GateActions(
    val porteria: PorteriaActions,
    val door: DoorActions,
    val household: HouseholdActions,
)
