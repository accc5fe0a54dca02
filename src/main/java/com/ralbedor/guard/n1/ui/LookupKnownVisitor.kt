package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.KnownFields
import com.ralbedor.guard.n1.porter.KnownVisitor
import com.ralbedor.guard.n1.porter.KnownVisitors
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.VisitKind

// Known visitor lookup by document. The local record is applied first; the
// server's record is then applied as well when it differs from the local one
// (ignored when the server has none).
internal suspend fun lookupKnownVisitor(
    prefill: PorterDraft?,
    onKnownVisitor: suspend (DocType, String) -> KnownVisitor?,
    kindChosen: Boolean,
    onKnownVisitorFromServer: suspend (DocType, String) -> KnownVisitor?,
    docType: MutableState<String>,
    docNumber: MutableState<String>,
    typedFor: MutableState<String?>,
    startUnitId: String,
    startKind: VisitKind,
    name: MutableState<String>,
    plate: MutableState<String>,
    unitId: MutableState<String>,
    company: MutableState<String>,
    authorizedBy: MutableState<String>,
    authResident: MutableState<String>,
    authMethod: MutableState<String>,
    kind: MutableState<VisitKind>,
    destArea: MutableState<String>,
    note: MutableState<String>,
    rejecting: MutableState<Boolean>,
    rejectReason: MutableState<String>,
    stayKey: MutableState<String>,
    autoFields: MutableState<KnownFields>,
    currentUnits: MutableState<List<String>>,
    currentHousehold: MutableState<List<HouseholdPerson>>,
    known: MutableState<Boolean>,
    lastFound: MutableState<KnownVisitor?>,
    moveOn: MutableState<(EntryStep) -> Unit>,
) {
    // A prefilled draft is never overwritten by a lookup.
    if (prefill != null) return
    // An unknown document type stops here, before the form is reset.
    val dt = DocType.fromWire(docType.value) ?: return
    // With no document id, typedFor is left as it was and nothing is cleared.
    KnownVisitors.documentId(dt, docNumber.value)?.let { id ->
        // If the doc number changed since the last prefill, clear so the old person
        // can't ride into this new one.
        if (typedFor.value != null && id != typedFor.value) {
            forgetPerson(startUnitId, startKind, name, plate, unitId, company,
                authorizedBy, authResident, authMethod, kind, destArea, note,
                rejecting, rejectReason, stayKey, autoFields)
        }
        // The first lookup (typedFor null) only records the id, so nothing typed so far is
        // cleared.
        typedFor.value = id
    }
    // Rebuild the form with no known visitor before looking one up.
    apply(kindChosen, name, plate, unitId, company, authorizedBy, kind,
        destArea, authResident, authMethod, stayKey, autoFields, currentUnits,
        currentHousehold, known, lastFound, null)
    // Without a lookup key the form stays in its reset, not-known state.
    KnownVisitors.key(dt, docNumber.value) ?: return
    // With no local record the server is not asked either.
    val person = onKnownVisitor(dt, docNumber.value) ?: return
    // Jump to Datos with the known visitor applied when the kind is already chosen.
    apply(kindChosen, name, plate, unitId, company, authorizedBy,
        kind, destArea, authResident, authMethod, stayKey, autoFields,
        currentUnits, currentHousehold, known, lastFound, person)
    // The step moves before the server answers, so Datos can be updated again afterwards.
    if (kindChosen) moveOn.value(EntryStep.Datos)
    // A server record equal to the local one is skipped, so the form is not rebuilt twice.
    onKnownVisitorFromServer(dt, docNumber.value)
        ?.takeIf { it != person }
        ?.let { server ->
            apply(kindChosen, name, plate, unitId, company, authorizedBy,
                kind, destArea, authResident, authMethod, stayKey, autoFields,
                currentUnits, currentHousehold, known, lastFound, server)
        }
}

/**
 * Puts a known visitor ([person]; null for none) into the form: each field still blank, or still
 * holding what the last fill put there, takes the visitor's value, and [autoFields] records what
 * was filled. The kind is taken only while the guard has not chosen one ([kindChosen]). A new unit
 * drops the residents read for the old one.
 */
internal fun apply(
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
    lastFound: MutableState<KnownVisitor?>,
    person: KnownVisitor?,
) {
    val was = autoFields.value
    val unitBefore = unitId.value
    fun fill(field: MutableState<String>, old: String, new: String?): String {
        if (field.value.isNotBlank() && field.value != old) return ""
        field.value = new.orEmpty()
        return field.value
    }
    if (!kindChosen && person != null) kind.value = person.kind
    autoFields.value = KnownFields(
        name = fill(name, was.name, person?.name),
        plate = fill(plate, was.plate, person?.plate),
        unitId = fill(unitId, was.unitId, person?.unitId),
        company = fill(company, was.company, person?.company),
        authorizedBy = fill(authorizedBy, was.authorizedBy, person?.authorizedBy),
        kind = kind.value.wire,
        destArea = fill(destArea, was.destArea, person?.destinationArea?.wire),
        authResident = fill(authResident, was.authResident, person?.authorizedResidentId),
        authMethod = fill(authMethod, was.authMethod, person?.authorizedMethod?.wire),
        stay = fill(stayKey, was.stay, person?.stay?.key),
    )
    currentUnits.value = listOfNotNull(person?.unitId)
    if (unitId.value != unitBefore) currentHousehold.value = emptyList()
    known.value = person != null
    lastFound.value = person
}

/** Clears the person the form held: it starts again at [startUnitId] and [startKind]. */
internal fun forgetPerson(
    startUnitId: String,
    startKind: VisitKind,
    name: MutableState<String>,
    plate: MutableState<String>,
    unitId: MutableState<String>,
    company: MutableState<String>,
    authorizedBy: MutableState<String>,
    authResident: MutableState<String>,
    authMethod: MutableState<String>,
    kind: MutableState<VisitKind>,
    destArea: MutableState<String>,
    note: MutableState<String>,
    rejecting: MutableState<Boolean>,
    rejectReason: MutableState<String>,
    stayKey: MutableState<String>,
    autoFields: MutableState<KnownFields>,
) {
    listOf(name, plate, company, authorizedBy, authResident, authMethod, destArea, note, rejectReason, stayKey).forEach { it.value = "" }
    unitId.value = startUnitId
    kind.value = startKind
    rejecting.value = false
    autoFields.value = KnownFields()
}
