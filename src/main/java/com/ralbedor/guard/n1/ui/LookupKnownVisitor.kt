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
