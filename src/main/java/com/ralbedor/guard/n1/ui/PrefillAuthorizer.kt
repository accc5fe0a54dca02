package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.EntryDefaults
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.KnownFields
import com.ralbedor.guard.n1.porter.PorterDraft

// Authorizer prefill: once the unit is set, default the authorizing resident to the
// household owner (else the first resident) unless "otro" or a resident of this unit
// is already picked, and default the authorization method.
internal suspend fun prefillAuthorizer(
    prefill: PorterDraft?,
    unitResidents: List<HouseholdPerson>,
    unitId: MutableState<String>,
    authResident: MutableState<String>,
    authorizedBy: MutableState<String>,
    autoFields: MutableState<KnownFields>,
    authMethod: MutableState<String>,
) {
    if (prefill != null) return
    if (unitId.value.isBlank()) return
    // Only a pick that is neither "otro" nor a resident of this unit gets replaced.
    if (authResident.value != "otro" && unitResidents.none { it.id == authResident.value }) {
        // A typed authorizer name blocks the default.
        if (authorizedBy.value.isBlank()) {
            // A resident with a null relation never counts as owner.
            val owner =
                unitResidents.firstOrNull { it.relation?.contains(EntryDefaults.OWNER) == true }
                    ?: unitResidents.firstOrNull()
            // A unit with no residents leaves the pick unchanged.
            if (owner != null) {
                authResident.value = owner.id
                autoFields.value = autoFields.value.copy(authResident = owner.id)
            }
        }
    }
    // The method default is applied even when no resident default was set.
    if (authMethod.value.isBlank()) {
        authMethod.value = EntryDefaults.method.wire
        autoFields.value = autoFields.value.copy(authMethod = authMethod.value)
    }
}
