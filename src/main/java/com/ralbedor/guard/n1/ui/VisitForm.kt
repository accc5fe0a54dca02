/*
 * Supplies the labels, hints, error text and icons that fill a visit form's fields: name, service
 * provider, plate, remarks, rejection reason, department and RUT. Several attach slots emit no UI
 * when invoked, so they can fill a required slot without drawing. Every icon has a null content
 * description, so the text labels identify each field for accessibility.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Box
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
 * refuses, or one without a unit of the list, stays on screen with the reason.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NewVisitForm(
    porter: PorteriaUiState,
    title: String,
    kind: VisitKind,
    withPlate: Boolean,
    onRegister: (PorterDraft) -> Unit,
    onBack: () -> Unit,
) {
    var personType by rememberSaveable { mutableStateOf(PersonType.Visit) }
    var docType by rememberSaveable { mutableStateOf(DocType.Rut) }
    var docNumber by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var unitId by rememberSaveable { mutableStateOf<String?>(null) }
    var plate by rememberSaveable { mutableStateOf("") }
    var rejecting by rememberSaveable { mutableStateOf(false) }
    var rejectReason by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    fun draft(outcome: PorterOutcome) = PorterDraft(
        personType = personType,
        docType = docType,
        docNumber = docNumber.trim(),
        name = name.trim(),
        unitId = unitId,
        plate = plate.trim().ifEmpty { null },
        outcome = outcome,
        rejectReason = rejectReason.trim().ifEmpty { null }.takeIf { outcome == PorterOutcome.Rejected },
        kind = kind,
    )

    fun send(outcome: PorterOutcome) {
        val d = draft(outcome)
        val gap = EntryGaps.validate(d)
            ?: if (porter.units.any { it.id == d.unitId }) null else "Elige el departamento de la lista"
        error = gap
        if (gap == null) onRegister(d)
    }

    Column(
        modifier = Modifier.fillMaxWidth().testTag("visit-form"),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("volver")) {
                Icon(painterResource(R.drawable.ic_arrow_back), contentDescription = "Volver")
            }
            Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
        }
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
                    onClick = { docType = type; docNumber = "" },
                    label = { Text(type.label) },
                )
            }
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
                    onClick = { unitId = unit.id },
                    label = { Text(unit.label) },
                    leadingIcon = visitFormHomeIconLambda,
                )
            }
        }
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
