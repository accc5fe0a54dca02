/*
 * Supplies the labels, hints, error text and icons that fill a visit form's fields: name, service
 * provider, plate, remarks, rejection reason, department and RUT. Several attach slots emit no UI
 * when invoked, so they can fill a required slot without drawing. Every icon has a null content
 * description, so the text labels identify each field for accessibility.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.PersonType
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.PorterOutcome
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.porter.VisitKind
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import com.ralbedor.guard.n1.porter.BlockedMatcher
import com.ralbedor.guard.n1.porter.BlockedWarning
import com.ralbedor.guard.n1.porter.CedulaBarcode
import com.ralbedor.guard.n1.porter.CedulaMrz
import com.ralbedor.guard.n1.porter.IdCardParser
import com.ralbedor.guard.n1.porter.IdCardReading
import com.ralbedor.guard.n1.porter.IdScanFill
import com.ralbedor.guard.n1.porter.ExpectedStay
import com.ralbedor.guard.n1.porter.KnownVisitors
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.PhotoFlow
import com.ralbedor.guard.n1.porter.PhotoStep
import com.ralbedor.guard.n1.porter.PhotoTarget
import com.ralbedor.guard.n1.porter.ScanFrame
import com.ralbedor.guard.n1.scan.DocumentCameraRequest
import com.ralbedor.guard.n1.scan.DocumentPhotoDialog
import com.ralbedor.guard.n1.scan.DocumentShot
import com.ralbedor.guard.n1.scan.LocalStillPhotoReader
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.launch
import androidx.compose.ui.text.TextRange
import com.ralbedor.guard.n1.ui.simple.RutMatchList
import com.ralbedor.guard.n1.ui.simple.SuggestionRow
import androidx.compose.foundation.layout.height
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.ralbedor.guard.n1.evidence.CameraCaptureScreen
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.porter.AuthMethod
import com.ralbedor.guard.n1.porter.DestinationArea
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.KnownFields
import com.ralbedor.guard.n1.porter.KnownVisitor

internal val visitFormAttachLambda: @Composable () -> Unit = {
}

internal val visitFormUnnamedLambda: @Composable () -> Unit = {
}

/**
 * Error text shown when the RUT needs checking. It uses the default Text style with no explicit
 * color.
 */
internal val visitFormRutLambda: @Composable () -> Unit = {
    Text("Revisa el RUT")
}

internal val visitFormAttach5Lambda: @Composable () -> Unit = {
}

internal val visitFormAttach6Lambda: @Composable () -> Unit = {
}

internal val visitFormAttach7Lambda: @Composable () -> Unit = {
}

internal val visitFormNameLambda: @Composable () -> Unit = {
    Text("Nombre")
}

internal val visitFormProviderLambda: @Composable () -> Unit = {
    Text("Proveedor de servicio")
}

internal val visitFormPlateLambda: @Composable () -> Unit = {
    Text("Patente")
}

/**
 * Tags a field as optional, in contrast to the required marker on the reason field.
 */
internal val visitFormOptionalLambda: @Composable () -> Unit = {
    Text("Opcional")
}

internal val visitFormCarIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_directions_car), contentDescription = null)
}

/**
 * States the accepted plate length: 4 to 10 letters or digits. By that rule a 3-character plate
 * such as ABC fails, while ABCD1234 with 8 characters passes.
 */
internal val visitFormPlateHintLambda: @Composable () -> Unit = {
    Text("La patente debe tener entre 4 y 10 letras o números")
}

internal val visitFormRemarksLambda: @Composable () -> Unit = {
    Text("Observaciones")
}

internal val visitFormAttach10Lambda: @Composable () -> Unit = {
}

/**
 * Label for the reason given when a visit is rejected.
 */
internal val visitFormRejectLambda: @Composable () -> Unit = {
    Text("Motivo del rechazo")
}

internal val visitFormReasonLambda: @Composable () -> Unit = {
    Text("Motivo")
}

/**
 * Marks the reason as required before entry is allowed.
 */
internal val visitFormRequiredLambda: @Composable () -> Unit = {
    Text("Obligatorio para dejar entrar")
}

/**
 * Centers the single letter K in the theme's titleLarge style. It is drawn as a text glyph, where
 * the other icon slots use a drawable.
 */
internal val visitFormKLambda: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Text(text = "K", style = MaterialTheme.typography.titleLarge)
    }
}

internal val visitFormCameraIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_photo_camera), contentDescription = null)
}

internal val visitFormDeptoLambda: @Composable () -> Unit = {
    Text("Depto")
}

/**
 * Decorative home icon loaded through painterResource, like the car and camera icons above.
 */
internal val visitFormHomeIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_home), contentDescription = null)
}

/**
 * The entry form of the gate (GatePage.Entry, Visit, Vehicle and Delivery): who comes (visit or
 * resident), the document (RUT, checked as typed, or a foreign document), the name, the unit, the
 * plate, and then "Dejar entrar" or "Rechazar" with its reason. A draft that [EntryGaps.validate]
 * refuses, one without a unit of the list, or one let in without a stay, stays on screen with the reason.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
internal fun NewVisitForm(
    porter: PorteriaUiState,
    title: String,
    kind: VisitKind,
    withPlate: Boolean,
    onRegister: (PorterDraft) -> Unit,
    onBack: () -> Unit,
    actions: PorteriaActions? = null,
    cardCode: String = "",
) {
    var personType by rememberSaveable { mutableStateOf(PersonType.Visit) }
    val docTypeState = rememberSaveable { mutableStateOf(DocType.Rut) }
    var docType by docTypeState
    val docNumberState = rememberSaveable { mutableStateOf("") }
    var docNumber by docNumberState
    val nameState = rememberSaveable { mutableStateOf("") }
    var name by nameState
    // The unit's id; "" is none, "ignore-…" a visit to no unit (VisitUnitSheet).
    val unitIdState = rememberSaveable { mutableStateOf("") }
    var unitId by unitIdState
    val plateState = rememberSaveable { mutableStateOf("") }
    var plate by plateState
    val kindState = rememberSaveable { mutableStateOf(kind) }
    var visitKind by kindState
    val kindChosen = rememberSaveable { mutableStateOf(kind != VisitKind.Visit) }
    val company = rememberSaveable { mutableStateOf("") }
    val authorizedBy = rememberSaveable { mutableStateOf("") }
    val authResident = rememberSaveable { mutableStateOf("") }
    val authMethod = rememberSaveable { mutableStateOf("") }
    val destArea = rememberSaveable { mutableStateOf("") }
    val note = rememberSaveable { mutableStateOf("") }
    val stayKey = rememberSaveable { mutableStateOf("") }
    val stayStep = remember { BringIntoViewRequester() }
    val photoState = remember { mutableStateOf<CapturedPhoto?>(null) }
    var photo by photoState
    var photoCamera by remember { mutableStateOf(false) }
    val unitSheet = rememberSaveable { mutableStateOf(false) }
    // What the known visitor's fill put in the form, and whose document it was.
    val autoFields = remember { mutableStateOf(KnownFields()) }
    val typedFor = rememberSaveable { mutableStateOf<String?>(null) }
    val currentUnits = remember { mutableStateOf(emptyList<String>()) }
    val currentHousehold = remember { mutableStateOf(emptyList<HouseholdPerson>()) }
    val known = remember { mutableStateOf(false) }
    val lastFound = remember { mutableStateOf<KnownVisitor?>(null) }
    // The form is one page: there is no step to move on to.
    val moveOn = remember { mutableStateOf<(EntryStep) -> Unit>({}) }
    var invitationId by rememberSaveable { mutableStateOf<String?>(null) }
    val rutRange = remember { mutableStateOf(TextRange.Zero) }
    // The photo of the ID card or the plate being read, and what came of it.
    val flow = remember { mutableStateOf(PhotoFlow()) }
    val scanNotice = remember { mutableStateOf<String?>(null) }
    val plateNotice = remember { mutableStateOf<String?>(null) }
    val idPhoto = remember { mutableStateOf(OnlineIdPhoto()) }
    var camera by remember { mutableStateOf<PhotoTarget?>(null) }
    var blockedReason by rememberSaveable { mutableStateOf("") }
    val readStill = LocalStillPhotoReader.current
    val scope = rememberCoroutineScope()
    val online = !porter.insideOffline

    fun read(jpeg: ByteArray, target: PhotoTarget) {
        val ticket = flow.value.lastTicket + 1
        flow.value = PhotoFlow(PhotoStep.Reading(target, ticket), ticket)
        scope.launch {
            readPhoto(readStill, jpeg, target, ticket, flow, docNumberState, nameState, docTypeState, plateState,
                scanNotice, idPhoto, online, plateNotice)
        }
    }


    val rejectingState = rememberSaveable { mutableStateOf(false) }
    var rejecting by rejectingState
    val rejectReasonState = rememberSaveable { mutableStateOf("") }
    var rejectReason by rejectReasonState
    var error by remember { mutableStateOf<String?>(null) }

    // A valid RUT typed (or read) brings back a known visitor's details, without overwriting what
    // the guard already wrote.
    LaunchedEffect(docType, docNumber) {
        if (actions == null || (docType == DocType.Rut && !Rut.isValid(docNumber))) return@LaunchedEffect
        lookupKnownVisitor(
            null, actions.knownVisitor, kindChosen.value, actions.knownVisitorFromServer, mutableStateOf(docType.wire),
            docNumberState, typedFor, "", kind, nameState, plateState, unitIdState, company, authorizedBy, authResident,
            authMethod, kindState, destArea, note, rejectingState, rejectReasonState, stayKey, autoFields, currentUnits,
            currentHousehold, known, lastFound, moveOn,
        )
    }
    // An ID card read by the gate's QR scan fills the form.
    LaunchedEffect(cardCode) {
        CardCodeTaken(cardCode, {}, photoState, docTypeState, docNumberState, nameState, typedFor, "", kind, plateState,
            unitIdState, company, authorizedBy, authResident, authMethod, kindState, destArea, note, rejectingState,
            rejectReasonState, stayKey, autoFields, scanNotice, flow, moveOn).process()
    }
    LaunchedEffect(kindChosen.value) {
        refreshLastFound(lastFound, kindChosen.value, nameState, plateState, unitIdState, company, authorizedBy, kindState,
            destArea, authResident, authMethod, stayKey, autoFields, currentUnits, currentHousehold, known)
    }
    // The unit's residents are offered as who authorizes; the owner by default.
    LaunchedEffect(unitId, porter.household) {
        currentHousehold.value = porter.household.firstOrNull { it.unitId == unitId }?.people.orEmpty()
        prefillAuthorizer(null, currentHousehold.value, unitIdState, authResident, authorizedBy, autoFields, authMethod)
    }

    fun draft(outcome: PorterOutcome) = PorterDraft(
        personType = personType,
        docType = docType,
        docNumber = docNumber.trim(),
        name = name.trim(),
        unitId = unitId.takeIf { id -> porter.units.any { it.id == id } },
        plate = plate.trim().ifEmpty { null }.takeIf { withPlate },
        outcome = outcome,
        rejectReason = rejectReason.trim().ifEmpty { null }.takeIf { outcome == PorterOutcome.Rejected },
        kind = visitKind,
        company = company.value.trim().ifEmpty { null },
        authorizedBy = authorizedBy.value.trim().ifEmpty { null },
        authorizedUnitId = unitId.takeIf { authResident.value in currentHousehold.value.map { it.id } },
        authorizedResidentId = authResident.value.takeIf { id -> currentHousehold.value.any { it.id == id } },
        authorizedMethod = AuthMethod.fromWire(authMethod.value),
        destinationArea = DestinationArea.fromWire(destArea.value),
        note = note.value.trim().ifEmpty { null },
        stay = ExpectedStay.fromKey(stayKey.value, Instant.now()),
        photo = photo,
        invitationId = invitationId,
    )

    fun send(outcome: PorterOutcome) {
        val d = draft(outcome)
        val gap = EntryGaps.validate(d)
            ?: (if (d.unitId != null || unitId.startsWith("ignore-")) null else "Elige el departamento de la lista")
            ?: "Falta tiempo".takeIf { outcome == PorterOutcome.Admitted && d.stay == null }
        error = gap
        // A visitor is let in for a stay: without one the form shows the stay picker.
        if (gap == "Falta tiempo") scope.launch { runCatching { stayStep.bringIntoView() } }
        if (gap != null) return
        // A blocked person or plate is not let in at once: the guard is warned first.
        val hit = if (outcome == PorterOutcome.Admitted && actions != null) {
            BlockedMatcher.match(porter.blocked, d.docType, d.docNumber, d.plate, Instant.now())
        } else {
            null
        }
        if (hit != null) actions?.flagBlocked(BlockedWarning(d, hit)) else onRegister(d)
    }

    camera?.let { target ->
        DocumentPhotoDialog(
            DocumentCameraRequest(
                shot = if (target == PhotoTarget.IdCard) DocumentShot.IdCard else DocumentShot.Plate,
                onPhoto = { jpeg ->
                    camera = null
                    read(jpeg, target)
                },
                onFailure = { camera = null },
                onCancel = { camera = null },
                onWriteByHand = { camera = null },
            ),
        )
    }
    val newUnitTyped = remember { mutableStateOf("") }
    if (unitSheet.value) {
        GuardSheet({ unitSheet.value = false }, true) {
            VisitUnitSheet(porter, unitSheet, newUnitTyped, remember { FocusRequester() }, unitIdState, remember { mutableStateOf<String?>(null) }, destArea, null)
        }
    }
    if (newUnitTyped.value.isNotEmpty() && actions != null) {
        NewUnitSheet(
            porter.units, newUnitTyped.value, porter.newUnit, actions.createUnit,
            { id, _ -> unitId = id; destArea.value = ""; newUnitTyped.value = "" },
            { newUnitTyped.value = "" },
            { newUnitTyped.value = "" },
        )
    }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("visit-form"),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { actions?.flagBlocked(null); onBack() }, modifier = Modifier.testTag("volver")) {
                Icon(painterResource(R.drawable.ic_arrow_back), contentDescription = "Volver")
            }
            Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
        }
        if (kind != VisitKind.Delivery) {
            VisitKindPicker(visitKind.wire, { visitKind = VisitKind.fromWire(it); kindChosen.value = true })
        }
        // A frequent visitor picked puts their document in the form (the lookup fills the rest); an
        // expected visit fills the form from its invitation.
        val pickSuggestion = SuggestionPickHandler(
            { id ->
                porter.authorized.firstOrNull { it.visit.id == id }?.visit?.let { v ->
                    invitationId = v.id
                    name = v.visitorName
                    unitId = v.unitId
                    v.docNumber?.let { docType = v.docType ?: DocType.Rut; docNumber = if (docType == DocType.Rut) Rut.asYouType(it) else it }
                }
            },
            docTypeState, docNumberState, scanNotice, plateNotice, idPhoto, flow, rutRange, docNumberState,
        )
        SuggestionRow(porter.suggestions, enabled = true, modifier = Modifier.testTag("sugerencias"), onPick = pickSuggestion)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
            PersonType.entries.forEach { type ->
                FilterChip(
                    selected = personType == type,
                    onClick = { personType = type },
                    label = { Text(type.label) },
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
            DocType.entries.forEach { type ->
                FilterChip(
                    selected = docType == type,
                    onClick = { switchDocument(docTypeState, docNumberState, scanNotice, plateNotice, idPhoto, flow, type) },
                    label = { Text(type.label) },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { camera = PhotoTarget.IdCard }, modifier = Modifier.testTag("leer-cedula")) {
                Text("Leer cédula")
            }
            val kept = idPhoto.value
            if (actions != null && kept.offered(online)) {
                TextButton(
                    onClick = {
                        val jpeg = kept.jpeg
                        val ticket = kept.lastTicket + 1
                        idPhoto.value = OnlineIdPhoto(jpeg, ticket, ticket)
                        scope.launch {
                            actions.readIdOnline(jpeg) { fill ->
                                if (idPhoto.value.waitingFor == ticket) {
                                    takeIdReading(docNumberState, nameState, docTypeState, fill)
                                    scanNotice.value = fill.notice
                                    idPhoto.value = idPhoto.value.dropped()
                                }
                            }
                        }
                    },
                    modifier = Modifier.testTag("leer-en-linea"),
                ) { Text("Leer en línea") }
            }
        }
        val reading = flow.value.step as? PhotoStep.Reading
        (if (reading?.target == PhotoTarget.IdCard) "Leyendo la cédula…" else scanNotice.value)?.let {
            Text(it, modifier = Modifier.testTag("cedula-aviso").semantics { liveRegion = LiveRegionMode.Polite })
        }
        if (docType == DocType.Rut) {
            // The RUT is grouped as it is typed; the mark under the field says whether it checks.
            val typed = docNumber.isNotBlank()
            val valid = Rut.isValid(docNumber)
            OutlinedTextField(
                value = docNumber,
                onValueChange = { docNumber = Rut.asYouType(it) },
                label = { Text("RUT") },
                singleLine = true,
                isError = typed && !valid && Rut.digitsAndK(docNumber).length >= 8,
                trailingIcon = if (valid) doorCheckinsCheckIconLambda else null,
                supportingText = if (typed && !valid && Rut.digitsAndK(docNumber).length >= 8) visitFormRutLambda else null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                modifier = Modifier.fillMaxWidth().testTag("rut"),
            )
            val typedDigits = Rut.digitsAndK(docNumber)
            val matches = porter.rutPool.filter { Rut.digitsAndK(it.docNumber).startsWith(typedDigits) }.take(4)
            if (typedDigits.isNotEmpty() && !valid && matches.isNotEmpty()) {
                RutMatchList(matches, docNumber, true, System.currentTimeMillis(), FrequentEntryPick(pickSuggestion))
            }
        } else {
            OutlinedTextField(
                value = docNumber,
                onValueChange = { docNumber = it },
                label = { Text("Número de documento") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("documento"),
            )
        }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = visitFormNameLambda,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("nombre"),
        )
        Text("Depto", style = MaterialTheme.typography.labelLarge)
        if (porter.units.isEmpty()) {
            porteriaListLambda()
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            modifier = Modifier.testTag("deptos"),
        ) {
            porter.units.filter { it.active }.forEach { unit ->
                FilterChip(
                    selected = unitId == unit.id,
                    onClick = { unitId = unit.id; destArea.value = "" },
                    label = { Text(unit.label) },
                    leadingIcon = visitFormHomeIconLambda,
                )
            }
            FilterChip(
                selected = unitId.startsWith("ignore-"),
                onClick = { unitSheet.value = true },
                label = { Text(if (unitId.startsWith("ignore-")) DestinationArea.fromWire(destArea.value)?.label ?: destArea.value else "Sin depto") },
                modifier = Modifier.testTag("sin-depto"),
            )
        }
        AuthorizerBlock(
            enabled = true, visible = porter.units.any { it.id == unitId }, residents = currentHousehold.value,
            selected = authResident.value, typed = authorizedBy.value, loading = porter.householdAt == null,
            method = AuthMethod.fromWire(authMethod.value), readOnly = false,
            onSelect = { authResident.value = it }, onTyped = { authorizedBy.value = it }, onMethod = { authMethod.value = it.wire },
            requester = remember { FocusRequester() },
        )
        if (visitKind == VisitKind.Service || visitKind == VisitKind.Company) {
            OutlinedTextField(
                value = company.value,
                onValueChange = { company.value = it },
                label = visitFormProviderLambda,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("empresa"),
            )
        }
        StayPicker(stayKey.value, { stayKey.value = it }, Modifier.bringIntoViewRequester(stayStep))
        if (photoCamera) {
            Box(Modifier.fillMaxWidth().height(460.dp).testTag("visita-foto-camara")) {
                CameraCaptureScreen(
                    onCaptured = { photoCamera = false; photo = it },
                    onFailure = { photoCamera = false },
                    onCancel = { photoCamera = false },
                    place = null,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.md), verticalAlignment = Alignment.CenterVertically) {
            photo?.let { PhotoThumbnail(it, 84.dp) }
            OutlinedButton(
                onClick = rememberCameraOpener(IncidentPhotoActions({ photoCamera = true })),
                modifier = Modifier.testTag("foto-visita"),
            ) { Text(if (photo == null) "Foto de la visita" else "Cambiar foto") }
        }
        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it },
            label = visitFormRemarksLambda,
            supportingText = visitFormOptionalLambda,
            modifier = Modifier.fillMaxWidth().testTag("nota"),
        )
        if (withPlate) {
            OutlinedTextField(
                value = plate,
                onValueChange = { plate = it.uppercase() },
                label = visitFormPlateLambda,
                leadingIcon = visitFormCarIconLambda,
                supportingText = visitFormOptionalLambda,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("patente"),
            )
            OutlinedButton(onClick = { camera = PhotoTarget.Plate }, modifier = Modifier.testTag("foto-patente")) {
                Text("Foto de la patente")
            }
            (if ((flow.value.step as? PhotoStep.Reading)?.target == PhotoTarget.Plate) "Leyendo la patente…" else plateNotice.value)?.let {
                Text(it, modifier = Modifier.testTag("patente-aviso").semantics { liveRegion = LiveRegionMode.Polite })
            }
        }
        if (rejecting) {
            OutlinedTextField(
                value = rejectReason,
                onValueChange = { rejectReason = it },
                label = visitFormRejectLambda,
                modifier = Modifier.fillMaxWidth().testTag("motivo"),
            )
        }
        val shown = error ?: porter.formError
        if (shown != null) {
            Text(
                shown,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("form-error").semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        porter.blockedWarning?.let { warning ->
            if (actions != null) {
                BlockedWarningCard(
                    warning = warning,
                    reason = blockedReason,
                    onReason = { blockedReason = it },
                    onAllow = {
                        actions.allowBlocked(blockedReason)
                        onBack()
                    },
                    onRefuse = {
                        actions.flagBlocked(null)
                        onRegister(warning.draft.copy(outcome = PorterOutcome.Rejected, rejectReason = warning.hit.entry.reason))
                    },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
            if (rejecting) {
                OutlinedButton(onClick = { rejecting = false }) { Text("Cancelar") }
                Button(onClick = { send(PorterOutcome.Rejected) }, modifier = Modifier.testTag("confirmar-rechazo")) {
                    Text("Rechazar")
                }
            } else {
                OutlinedButton(onClick = { rejecting = true }, modifier = Modifier.testTag("rechazar")) { Text("Rechazar") }
                Button(
                    onClick = { send(PorterOutcome.Admitted) },
                    modifier = Modifier.heightIn(min = GuardSize.touch).testTag("dejar-entrar"),
                ) { Text("Dejar entrar") }
            }
        }
    }
}


/**
 * The warning on a blocked person or plate, in the form: who is blocked and why, and the guard's
 * choice to let them in under their own responsibility (with the reason) or to refuse the entry.
 * It stands in the form rather than in a dialog's window: a text field in a dialog window never
 * settles under Robolectric at this width (robolectric#8460), so the warning could not be reached.
 */
@Composable
private fun BlockedWarningCard(
    warning: BlockedWarning,
    reason: String,
    onReason: (String) -> Unit,
    onAllow: () -> Unit,
    onRefuse: () -> Unit,
) {
    val entry = warning.hit.entry
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("bloqueo-aviso"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Column(Modifier.padding(GuardSpace.lg), verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
            Text(warning.hit.title, style = MaterialTheme.typography.titleMedium)
            Text(listOfNotNull(entry.name, warning.draft.name.ifBlank { null }).firstOrNull() ?: entry.value)
            Text(entry.reason, color = MaterialTheme.colorScheme.error)
            OutlinedTextField(
                value = reason,
                onValueChange = onReason,
                label = { Text("Por qué lo dejas entrar") },
                modifier = Modifier.fillMaxWidth().testTag("bloqueo-motivo"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                TextButton(onClick = onRefuse, modifier = Modifier.testTag("bloqueo-rechazar")) { Text("No dejar entrar") }
                TextButton(onClick = onAllow, enabled = reason.isNotBlank(), modifier = Modifier.testTag("bloqueo-admitir")) {
                    Text("Dejar entrar igual")
                }
            }
        }
    }
}

/**
 * Switches the document's type: the number, the notices and the ID photo kept for the online
 * reading go, and a photo still being read is no longer awaited.
 */
internal fun switchDocument(
    docType: MutableState<DocType>,
    docNumber: MutableState<String>,
    scanNotice: MutableState<String?>,
    plateNotice: MutableState<String?>,
    idPhoto: MutableState<OnlineIdPhoto>,
    flow: MutableState<ReplayState>,
    to: DocType,
) {
    docType.value = to
    docNumber.value = ""
    scanNotice.value = null
    plateNotice.value = null
    idPhoto.value = idPhoto.value.dropped()
    flow.value = PhotoFlow(PhotoStep.Idle, flow.value.lastTicket)
}

/** A photo being read is applied only while the flow still waits for its ticket. */
typealias ReplayState = PhotoFlow

/** Puts a reading of the ID card into the form: the RUT (as a RUT), and the name when read. */
private fun takeIdReading(
    docNumber: MutableState<String>,
    name: MutableState<String>,
    docType: MutableState<DocType>,
    fill: IdScanFill,
) {
    fill.docNumber?.let {
        docType.value = DocType.Rut
        docNumber.value = Rut.parse(it)?.let(Rut::format) ?: it
    }
    if (fill.clearDocNumber) docNumber.value = ""
    fill.name?.let { name.value = it }
}

/**
 * Reads a photo taken for an ID card or a plate and fills the form from it.
 *
 * A result is only applied while the flow is still in [PhotoStep.Reading] with the
 * same ticket, so a read that lost the race with a newer one never touches the form.
 */
private suspend fun readPhoto(
    readStill: suspend (ByteArray, smart: Boolean) -> ScanFrame,
    jpeg: ByteArray,
    target: PhotoTarget,
    ticket: Int,
    flow: MutableState<PhotoFlow>,
    docNumber: MutableState<String>,
    name: MutableState<String>,
    docType: MutableState<DocType>,
    plate: MutableState<String>,
    scanNotice: MutableState<String?>,
    photo: MutableState<OnlineIdPhoto>,
    online: Boolean,
    plateNotice: MutableState<String?>,
) {
    // Smart reading is requested only for ID cards. Plates are read plainly.
    val frame = readStill(jpeg, target == PhotoTarget.IdCard)

    // The read suspends, so a newer photo or a cancel may have replaced this step. Only the ticket
    // still in Reading may write to the form.
    if (flow.value.let { (it.step as? PhotoStep.Reading)?.ticket } != ticket) return

    if (target == PhotoTarget.IdCard) {
        val text = frame.text

        // Barcode on the card.
        val barcode = frame.codes.firstNotNullOfOrNull(CedulaBarcode::parse)

        // MRZ: a RUN line, optionally followed by the name line.
        val mrzLines = text.lines().map { line ->
            line.uppercase(Locale.ROOT)
                .replace("\u00ab", "<<")
                .replace('\u2039', '<')
                .filterNot { it.isWhitespace() }
        }
        var mrz: IdCardReading? = null
        for ((index, line) in mrzLines.withIndex()) {
            val runMatch = CedulaMrz.RUN_LINE.find(line, 0) ?: continue
            val digits = runMatch.groupValues[1]
            val check = runMatch.groupValues[2]
            // Digits read as the letter O are turned into zero. A line that still fails the RUT
            // check is skipped, and the search goes on.
            val run = Rut.parse(digits.replace('O', '0') + "-" + check) ?: continue
            // A name is taken only from the line right after the RUN line, and only if that whole
            // line matches.
            val nameMatch = mrzLines.getOrNull(index + 1)?.let { CedulaMrz.NAME_LINE.matchEntire(it) }
            val mrzName = nameMatch?.let {
                IdCardParser.titleCase((it.groupValues[2] + " " + it.groupValues[1]).replace('<', ' '))
            }
            mrz = IdCardReading(run, mrzName)
            break
        }

        // RUN candidates in the printed text, bare or after a label, by position.
        val runs = buildList<Pair<String, Int>> {
            for (match in IdCardParser.RUN.findAll(text)) {
                val groups = match.groupValues
                val grouped = groups[1].isNotEmpty()
                val digits = if (grouped) groups[1] + groups[2] + groups[3] else groups[5]
                val run = IdCardParser.canonicalRun(digits, groups[if (grouped) 4 else 6])
                if (run != null) add(run to match.range.first)
            }
            for (label in IdCardParser.RUN_LABEL.findAll(text)) {
                // The search starts just past the label, so the label's own text is not read as
                // the value.
                val match = IdCardParser.LABELLED_BARE.find(text, label.range.last + 1) ?: continue
                val run = IdCardParser.canonicalRun(match.groupValues[1], match.groupValues[2])
                if (run != null) add(run to match.range.first)
            }
        }.sortedBy { it.second }

        // Prefer a RUN that starts shortly after a label, else the first one.
        val textRun = if (runs.isNotEmpty()) {
            val labelEnds = IdCardParser.RUN_LABEL.findAll(text).map { it.range.last + 1 }.toList()
            (runs.firstOrNull { (_, at) -> labelEnds.any { at - it in 0 until 9 } } ?: runs.first()).first
        } else {
            null
        }

        // Name fields: a label line, with its value inline or on the following lines.
        val fields = LinkedHashMap<IdCardParser.Field, MutableList<String>>()
        val pending = ArrayDeque<IdCardParser.Field>()
        var current: IdCardParser.Field? = null
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val labelled = IdCardParser.LABEL_WORD.matchEntire(line)?.let { match ->
                val word = match.groupValues[1].uppercase(Locale.ROOT)
                    .map { IdCardParser.LETTER_FOR_DIGIT[it] ?: it }
                    .joinToString("")
                // A label word matches a field with at most one edit, after digits are mapped to
                // look-alike letters. The first field in entry order wins.
                IdCardParser.Field.entries
                    .firstOrNull { field -> field.spellings.any { editDistance(word, it) <= 1 } }
                    ?.let { it to match.groupValues[2] }
            }
            if (labelled == null) {
                // A foreign label drops waiting name labels, so its value lines are not taken as
                // names.
                if (IdCardParser.OTHER_LABEL.containsMatchIn(line)) {
                    pending.clear()
                    current = null
                    continue
                }
                val cleaned = IdCardParser.cleanName(line)
                if (cleaned == null) {
                    current = null
                    continue
                }
                // Labels still waiting for a value take the next lines first, in label order.
                // Otherwise the current field may gather up to two lines.
                val owner = pending.removeFirstOrNull()
                    ?: current?.takeIf { (fields[it]?.size ?: 0) < 2 }
                if (owner != null) {
                    fields.getOrPut(owner) { ArrayList() }.add(cleaned)
                    current = owner
                }
                continue
            }
            val field = labelled.first
            current = field
            val cleaned = IdCardParser.cleanName(labelled.second)
            if (cleaned != null) {
                fields.getOrPut(field) { ArrayList() }.add(cleaned)
            } else {
                // A label with no inline value queues for the following lines. Clearing current
                // sends those lines to the queue.
                pending.addLast(field)
                current = null
            }
        }
        // Given names come before surnames. A field under two characters is dropped, and if
        // nothing is left the name is null.
        val labelledName = listOf(IdCardParser.Field.Given, IdCardParser.Field.Surnames)
            .mapNotNull { field -> fields[field]?.joinToString(" ")?.takeIf { it.length >= 2 } }
            .joinToString(" ")
            .takeUnless { it.isBlank() }
            ?.let { IdCardParser.titleCase(it) }

        // Each value falls back on its own, in the order barcode, then MRZ, then printed text, so
        // the RUT and the name may come from different sources.
        val rut = barcode?.rut ?: mrz?.rut ?: textRun
        val fullName = barcode?.name ?: mrz?.name ?: labelledName

        val fill = when {
            rut != null && fullName != null ->
                IdScanFill(Rut.format(rut), fullName, "Datos leídos de la cédula. Revisa que sean correctos antes de registrar.", false)
            rut != null -> IdScanFill(Rut.format(rut), null, "Se leyó el RUT. No se pudo leer el nombre: escríbelo.", false)
            fullName != null -> IdScanFill(null, fullName, "Se leyó el nombre. No se pudo leer el RUT: escríbelo.", false)
            else -> IdScanFill(null, null, "No se pudo leer. Escríbelo o toma otra foto", false)
        }

        takeIdReading(docNumber, name, docType, fill)
        scanNotice.value = fill.notice

        // The photo is kept for the online request only when no RUT could be read.
        val existing = photo.value
        // The photo is kept only when online, at most 1,400,000 bytes, and no RUT was read.
        // lastTicket is carried over.
        val kept = if (online && jpeg.size <= 1_400_000) jpeg else null
        photo.value = OnlineIdPhoto(
            if (kept == null || rut != null) null else kept,
            null,
            existing.lastTicket,
        )

        // The read counts as a success if either the RUT or the name was read.
        flow.value = flow.value.finished(ticket, fill.docNumber != null || fill.name != null)
        return
    }

    val plateRead = EntryGaps.readPlatePhoto(frame)
    val fill = EntryGaps.toPlateFill(plateRead)

    fill.plate?.let { plate.value = it }
    plateNotice.value = fill.notice
    flow.value = flow.value.finished(ticket, fill.plate != null)
}

/** Levenshtein distance between [word] and [spelling]. */
private fun editDistance(word: String, spelling: String): Int {
    // Only two rows are kept. For an empty word the result is the length of spelling.
    var previous = IntArray(spelling.length + 1) { it }
    for (i in 1..word.length) {
        val row = IntArray(spelling.length + 1)
        row[0] = i
        for (j in 1..spelling.length) {
            val cost = if (word[i - 1] == spelling[j - 1]) 0 else 1
            row[j] = minOf(previous[j] + 1, minOf(row[j - 1] + 1, previous[j - 1] + cost))
        }
        previous = row
    }
    return previous[spelling.length]
}

/**
 * Puts an ID card's reading into the form: a card of another person than the one the form held
 * starts the form again (and drops the visitor's photo); the RUT and the name are taken, the
 * reading's notice shown, and a card with a RUT moves on to the visitor's details.
 */
internal fun fillFromCard(
    photo: MutableState<CapturedPhoto?>,
    docType: MutableState<DocType>,
    docNumber: MutableState<String>,
    name: MutableState<String>,
    typedFor: MutableState<String?>,
    startUnitId: String,
    startKind: VisitKind,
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
    scanNotice: MutableState<String?>,
    flow: MutableState<PhotoFlow>,
    moveOn: MutableState<(EntryStep) -> Unit>,
    fill: IdScanFill,
) {
    fill.docNumber?.let { KnownVisitors.documentId(DocType.Rut, it) }?.let { id ->
        if (typedFor.value != null && typedFor.value != id) {
            forgetPerson(startUnitId, startKind, name, plate, unitId, company, authorizedBy, authResident, authMethod,
                kind, destArea, note, rejecting, rejectReason, stayKey, autoFields)
            photo.value = null
        }
    }
    takeIdReading(docNumber, name, docType, fill)
    scanNotice.value = fill.notice
    flow.value = PhotoFlow(PhotoStep.Review(PhotoTarget.IdCard, fill.docNumber != null || fill.name != null), flow.value.lastTicket)
    if (fill.docNumber != null) moveOn.value(EntryStep.Datos)
}
