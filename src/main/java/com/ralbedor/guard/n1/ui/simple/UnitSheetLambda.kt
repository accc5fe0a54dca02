/*
 * Wraps UnitSheet as a composable lambda that calls it again with the stored unit, time, photo
 * slot, stage map and edit callback.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.PorterSyncStage

import java.util.LinkedHashMap

internal class UnitSheetLambda(
    private val unit: HouseholdUnit,
    private val now: UnitNow,
    private val photo: @Composable (String) -> Unit,
    private val stages: LinkedHashMap<String, PorterSyncStage>,
    private val onEdit: ((ItemEditor) -> Unit)?
) : (Composer, Int) -> Unit {
    override fun invoke(
        comp: Composer,
        changed: Int
    ) {
        // The changed argument is ignored, and the fixed value 9 goes through updateChangedFlags
        // on every call, so the result never depends on the caller's flags.
        return UnitSheet(
      unit = unit,
      now = now,
      photo = photo,
      stages = stages,
      onEdit = onEdit,
      comp = comp,
      changed = updateChangedFlags(9),
    )
    }
}
