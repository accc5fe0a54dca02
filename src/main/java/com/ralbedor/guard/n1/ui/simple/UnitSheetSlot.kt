/*
 * Fills a unit sheet column with a card listing the unit's people, each drawn by a PersonSlot, and
 * then an add-person action when an edit callback exists. The photo slot, stage map and edit
 * callback are passed unchanged to every PersonSlot, so person rows and the add action share the
 * same edit callback.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.ui.EditActionLambda

import java.util.LinkedHashMap

internal class UnitSheetSlot(
    private val unit: HouseholdUnit,
    private val photo: @Composable (String) -> Unit,
    private val stages: LinkedHashMap<String, PorterSyncStage>,
    private val onEdit: ((ItemEditor) -> Unit)?
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: ColumnScope,
        impl: Composer,
        intValue: Int
    ) {
        // Skips the whole column content when the flags report no change and the composer can
        // skip.
        if ((intValue and 0x11) == 16 && impl.skipping) {
      impl.skipToGroupEnd()
      return
    }
        val people = unit.people
        // An empty people list draws no card; rememberComposableLambda stores the PersonSlot under
        // a fixed key across recompositions.
        if (people.isNotEmpty()) {
        MesonCard(
      items = people, 
      card = rememberComposableLambda(1704050345, PersonSlot(unit, photo, stages, onEdit), impl), 
      comp = impl, 
      changed = 0x180
    )
        }
        // The add action is only shown when editing is available.
        val onAdd = onEdit?.let { EditActionLambda(it, unit, EditKind.Person, null) }
        // The add action passes a null person id, which separates adding a person from editing
        // one.
        if (onAdd != null) {
        AddAction(
      icon = R.drawable.ic_person_add, 
      label = "Agregar persona", 
      testTag = "ficha-agregar-persona", 
      comp = impl, 
      changed = 0x186, 
      onClick = onAdd
    )
        }
    }
}
