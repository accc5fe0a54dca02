/*
 * Routes the raw text of a finished scan, but only while the scanning flag holds "id". It ends the
 * scan and tries to read the text as a cédula barcode. A successful reading is turned into a fill
 * and handed to fillFromCard with every form state. Any other text goes to onPass as a pass.
 */
package com.ralbedor.guard.n1.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ralbedor.guard.n1.porter.CedulaBarcode
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.GateCode
import com.ralbedor.guard.n1.porter.VisitKind

/**
 * Handles what a scan returned: a cédula barcode fills the form, anything else is treated as a
 * pass. Only acts while a cédula scan is running.
 */
private fun readCode(
    onPass: (String) -> Unit,
    scanning: MutableState<String>,
    photo: MutableState<Uri?>,
    docType: MutableState<String>,
    docNumber: MutableState<String>,
    name: MutableState<String>,
    typedFor: MutableState<String>,
    startUnitId: String,
    startKind: VisitKind,
    plate: MutableState<String>,
    unitId: MutableState<String>,
    company: MutableState<String>,
    authorizedBy: MutableState<String>,
    authResident: MutableState<String>,
    authMethod: MutableState<AuthorizationMethod?>,
    kind: MutableState<VisitKind?>,
    destArea: MutableState<String>,
    note: MutableState<String>,
    rejecting: MutableState<Boolean>,
    rejectReason: MutableState<String>,
    stayKey: MutableState<Int>,
    autoFields: MutableState<Set<EntryField>>,
    scanNotice: MutableState<Notice?>,
    flow: MutableState<FlowStep?>,
    moveOn: State<() -> Unit>,
    raw: String,
) {
    // A capture that arrives after the scan was cancelled is ignored.
    if (scanning.value == "id") {
        // Clearing the flag before parsing means a second capture from the same scan fails the
        // check above and is dropped. cancelScan writes the same empty value.
        scanning.value = ""
        val reading = CedulaBarcode.parse(raw)
        // A null reading sends raw on unchanged as a Pass. Otherwise EntryGaps.toFill turns the
        // reading into the fill that fillFromCard applies.
        val gate: GateCode =
            if (reading != null) GateCode.IdCard(EntryGaps.toFill(reading)) else GateCode.Pass(raw)
        // Both branches built above are handled here: IdCard forwards the form states plus
        // gate.fill, and Pass hands back the original raw text.
        when (gate) {
            is GateCode.IdCard -> fillFromCard(
                photo, docType, docNumber, name, typedFor,
                startUnitId, startKind, plate, unitId, company, authorizedBy,
                authResident, authMethod, kind, destArea, note,
                rejecting, rejectReason, stayKey, autoFields, scanNotice, flow, moveOn,
                gate.fill,
            )
            is GateCode.Pass -> onPass(gate.raw)
        }
    }
}
