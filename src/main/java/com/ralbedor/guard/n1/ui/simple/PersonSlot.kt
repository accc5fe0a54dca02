/*
 * Composes one person row of a unit sheet. It passes Occupant the person's sync stage, looked up
 * in the stage map by id, and, when editing is enabled, an edit action bound to that person.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.ui.EditActionLambda

import java.util.LinkedHashMap

internal class PersonSlot(
    private val unit: HouseholdUnit,
    private val photo: @Composable (String) -> Unit,
    private val stages: LinkedHashMap<String, PorterSyncStage>,
    private val onEdit: ((ItemEditor) -> Unit)?
) : (HouseholdPerson, Composer, Int) -> Unit {
    override fun invoke(
        person: HouseholdPerson,
        impl: Composer,
        intValue: Int
    ) {
        var changed = intValue
        // Record whether the person differs from the previous composition.
        if ((changed and 6) == 0) {
            changed = changed or if (impl.changed(person)) 4 else 2
        }
        // Occupant is skipped only when the flag bits say the person is unchanged and the composer
        // can skip; an id missing from the stage map gives a null stage.
        if (((changed and 0x13) != 18 || !impl.skipping)) Occupant(
      person, photo, stages[person.id],
      onEdit?.let { EditActionLambda(it, unit, EditKind.Person, person.id) },
      impl, changed and 0xe
    ) else impl.skipToGroupEnd()
    }
}
