/*
 * Lets Compose re-run one of eight composables after the fact: the object keeps up to four
 * arguments, a changed-flags value and a selector, and on invoke it passes the composer, casts the
 * stored values back and calls the chosen function. The secondary constructors fix the selector
 * and put the arguments into the slots that the matching branch reads back. Every branch returns
 * Unit, and the second argument of invoke is ignored.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

import com.ralbedor.guard.n1.map.RoundMapModel
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.threads.ThreadUi
import com.ralbedor.guard.n1.ui.simple.DayGrid
import com.ralbedor.guard.n1.ui.simple.ItemEditor
import com.ralbedor.guard.n1.ui.simple.ItemEditorPage
import com.ralbedor.guard.n1.ui.simple.Occupant
import com.ralbedor.guard.n1.ui.simple.RondaMap
import com.ralbedor.guard.n1.ui.simple.RoundMapUi
import com.ralbedor.guard.n1.ui.simple.SettingsActions
import com.ralbedor.guard.n1.ui.simple.SettingsContent
import com.ralbedor.guard.n1.ui.simple.SosHoldButton
import com.ralbedor.guard.n1.ui.simple.ShiftClosedRoute

import java.time.LocalDate
import java.time.OffsetDateTime

// Recomposition entry for several composables; classId selects which one is invoked again.
class ThreadPanelLambda38(val arg0: Any?, val arg1: Any?, val arg2: Any?, val arg3: Any?, val arg4: Int, val classId: Int) : Function2<Any?, Any?, Any?> {

    /**
     * Always selector 1; function and function1 are stored swapped (arg2 = function1, arg3 =
     * function), and branch 1 passes arg3 then arg2, so ShiftClosedRoute gets them back in the
     * constructor's order.
     */
    constructor(instance: ColumnScopeInstance, state: DutyUiState, function: Function0<*>, function1: Function0<*>, i: Int) : this(instance, state, function1, function, i, 1)

    /**
     * Always selector 6: arg0..arg3 become function1, function2, modifier, function, and arg4
     * holds i1; branch 6 reads them back as function, function1, function2, modifier, so the call
     * follows the constructor's order. The value i is not kept.
     */
    constructor(function: Function0<*>, function1: Function0<*>, function2: Function0<*>, modifier: Modifier, i: Int, i1: Int) : this(function1, function2, modifier, function, i1, 6)

    /**
     * p1 must be the ComposerImpl. Each stored value is cast to the parameter type that its branch
     * expects, so a selector paired with arguments of other types fails with ClassCastException
     * here.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            // Bit 1 is ORed into the saved flags before they are passed on, for example 4 becomes
            // 5. The same pattern is used in every branch except 6.
            0 -> { QuickReplies(arg0 as ThreadUi, arg1 as ThreadActions, arg2 as Long?, arg3 as () -> Unit, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(arg4 or 1)); return Unit }
            1 -> { ShiftClosedRoute(arg0 as ColumnScopeInstance, arg1 as DutyUiState, arg3 as () -> Unit, arg2 as () -> Unit, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(arg4 or 1)); return Unit }
            2 -> { ItemEditorPage(arg0 as ColumnScopeInstance, arg1 as ItemEditor, arg2 as (ItemEditor) -> Unit, arg3 as () -> Unit, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(arg4 or 1)); return Unit }
            3 -> { Occupant(arg0 as HouseholdPerson, arg1 as (Long, String?, String?) -> Unit, arg2 as PorterSyncStage, arg3 as VisitFormLambda44, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(arg4 or 1)); return Unit }
            4 -> { RondaMap(arg0 as RoundMapModel, arg1 as RoundMapUi, arg2 as Modifier, arg3 as Function2<Any?, Any?, Unit>, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(arg4 or 1)); return Unit }
            5 -> { SettingsContent(arg0 as ColumnScopeInstance, arg1 as DutyUiState, arg2 as SettingsActions, arg3 as OffsetDateTime, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(arg4 or 1)); return Unit }
            // Here the flags are the constant 1 and arg4 is passed as a separate trailing
            // argument. Any selector other than 0 to 6 falls to DayGrid.
            6 -> { SosHoldButton(arg3 as () -> Unit, arg0 as () -> Unit, arg1 as () -> Unit, arg2 as Modifier, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(1), arg4); return Unit }
            else -> { DayGrid(arg0 as LocalDate, arg1 as LocalDate, arg2 as LocalDate, arg3 as (LocalDate?) -> Unit, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(arg4 or 1)); return Unit }
        }
    }


}
