/*
 * Re-applies the visitor last found by lookup through apply, so fields still blank, or still
 * holding what the last fill put there, take that visitor's values again, while fields the guard
 * edited stay as typed.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.KnownFields
import com.ralbedor.guard.n1.porter.KnownVisitor
import com.ralbedor.guard.n1.porter.VisitKind

internal suspend fun refreshLastFound(
    lastFound: MutableState<KnownVisitor?>,
    kindChosen: Boolean,
    name: MutableState<String>,
    plate: MutableState<String>,
    unitId: MutableState<String>,
    company: MutableState<String>,
    authorizedBy: MutableState<String>,
    kind: MutableState<VisitKind>,
    destArea: MutableState<String>,
    authResident: MutableState<String>,
    authMethod: MutableState<String>,
    stayKey: MutableState<String>,
    autoFields: MutableState<KnownFields>,
    currentUnits: MutableState<List<String>>,
    currentHousehold: MutableState<List<HouseholdPerson>>,
    known: MutableState<Boolean>,
) {
    // With no visitor found yet there is nothing to refill, and the form is left untouched rather
    // than cleared.
    val last = lastFound.value ?: return
    // Passing lastFound back stores the same visitor again, and the kind changes only while
    // kindChosen is false.
    apply(kindChosen, name, plate, unitId, company, authorizedBy, kind,
        destArea, authResident, authMethod, stayKey, autoFields, currentUnits,
        currentHousehold, known, lastFound, last)
}
