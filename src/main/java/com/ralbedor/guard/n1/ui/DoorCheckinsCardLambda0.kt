/*
 * Recomposition callback for DoorCheckinsSection. It holds that section's arguments and, when
 * invoked, calls DoorCheckinsSection again with them and the composer passed as the first
 * argument.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.porter.PorteriaUiState
import kotlin.jvm.functions.Function2

class DoorCheckinsCardLambda0(
    val instance: ColumnScopeInstance,
    val state: PorteriaUiState,
    val busy: Boolean,
    val actions: DoorActions,
    val changedFlags: Int,
    val classId: Int,
) : Function2<Any?, Any?, Unit> {
    override fun invoke(arg1: Any?, arg2: Any?) {
        // Bit 0 is forced on in the stored flags before they go through updateChangedFlags; the
        // second argument and classId are not used.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changedFlags or 1)
        DutyBandKt.DoorCheckinsSection(instance, state, busy, actions, arg1 as ComposerImpl, updateChangedFlags)
    }
}
