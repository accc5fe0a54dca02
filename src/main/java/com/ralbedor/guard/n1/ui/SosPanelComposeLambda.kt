/*
 * Holds the arguments for one of several duty-panel composables and draws it when Content is
 * called from a composition. The classId picks the composable, first and second are cast to its
 * parameters, and number reaches only the branches that take an int (2, 7 and 9). The secondary
 * constructors fix or reorder these values for particular call sites, so they decide which branch
 * later runs.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.patrol.PatrolProgress
import com.ralbedor.guard.n1.patrol.PatrolStop
import com.ralbedor.guard.n1.porter.HouseholdHit
import com.ralbedor.guard.n1.residentsos.ResidentSosAlert
import com.ralbedor.guard.n1.ui.simple.Categoria
import com.ralbedor.guard.n1.ui.simple.BackTap
import com.ralbedor.guard.n1.ui.simple.CategoryTile
import com.ralbedor.guard.n1.ui.simple.ChatList
import com.ralbedor.guard.n1.ui.simple.GateSearch
import com.ralbedor.guard.n1.ui.simple.MapChip
import com.ralbedor.guard.n1.ui.simple.PointRow
import com.ralbedor.guard.n1.ui.simple.QueuedRow
import com.ralbedor.guard.n1.ui.simple.RoundPoints
import com.ralbedor.guard.n1.ui.simple.SosDot
import com.ralbedor.guard.n1.ui.simple.StatusChip
import com.ralbedor.guard.n1.ui.simple.TonePill

/** Restartable content of the duty panels; [classId] picks the composable drawn from [first], [second] and [number]. */
@Suppress("UNCHECKED_CAST")
class SosPanelComposeLambda(
    private val number: Int,
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
) {

    /**
     * Always selects QueuedRow (id 7); the second int is dropped and number becomes QueuedRow's
     * third argument.
     */
    constructor(number: Int, ignored: Int, first: String, second: String) :
        this(number, 7, first as Any?, second as Any?)

    /**
     * Takes the class id last and drops the int before it; the string becomes first.
     */
    constructor(number: Int, first: String, second: Any?, ignored: Int, classId: Int) :
        this(number, classId, first as Any?, second)

    /**
     * Always selects SosDot (id 12): onTap and modifier become its arguments, changed is dropped
     * and defaults is stored as number, which the SosDot branch does not read.
     */
    constructor(onTap: () -> Unit, modifier: Modifier, changed: Int, defaults: Int) :
        this(defaults, 12, onTap as Any?, modifier as Any?)

    @Composable
    fun Content() {
        // Any id above 14 or below 0 falls through to TonePill, which expects a String and a Tone.
        when (classId) {
            0 -> Details(first as DutyUiState, second as SosActions)
            1 -> SyncChip(first as SyncStage, second as Modifier)
            2 -> HitHead(number, first as String, second as List<HouseholdHit>)
            3 -> RingingCard(first as ResidentSosAlert, second as ResidentSosActions)
            4 -> (first as ColumnScope).SosStatusChip(second as SosStatus)
            5 -> (first as ColumnScope).ChatList(second as @Composable () -> Unit)
            6 -> CategoryTile(first as Categoria, second as Modifier)
            7 -> QueuedRow(first as String, second as String, number)
            8 -> GateSearch(first as () -> Unit, second as () -> Unit)
            9 -> MapChip(number, first as String, second as Modifier)
            10 -> PointRow(first as DutyUiState, second as PatrolStop)
            11 -> RoundPoints(first as DutyUiState, second as PatrolProgress)
            12 -> SosDot(first as () -> Unit, second as Modifier)
            13 -> StatusChip(first as SyncStage, second as Modifier)
            14 -> BackTap(first as () -> Unit, second as Modifier)
            else -> TonePill(first as String, second as Tone)
        }
    }
}
