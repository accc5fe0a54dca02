/*
 * Builds the gate form for registering a vehicle: a plate typed by hand or read from a camera
 * photo, an optional driver RUT, a unit, an expected stay and an optional visitor parking space.
 * All form state lives in saveable locals inside VehicleEntry. Every plate change goes through
 * takePlate, which cleans the text and may prefill the unit through registeredUnit. The bottom
 * dock either admits or switches to a rejection mode that asks for a reason. Both paths build
 * their PorterDraft with vehicleDraft, which returns null whenever a required piece is missing.
 * Free and taken visitor spaces are derived from the vehicles inside and drawn by
 * VisitorParkingPicker.
 */
package com.ralbedor.guard.n1.ui.simple

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.core.content.ContextCompat
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.porter.BlockedMatcher
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.ExpectedStay
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.NewUnitResult
import com.ralbedor.guard.n1.porter.PersonType
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.PorterOutcome
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.porter.VisitKind
import com.ralbedor.guard.n1.scan.DocumentCameraRequest
import com.ralbedor.guard.n1.scan.DocumentPhotoDialog
import com.ralbedor.guard.n1.scan.DocumentShot
import com.ralbedor.guard.n1.scan.StillPhotoReader
import com.ralbedor.guard.n1.ui.Banner
import com.ralbedor.guard.n1.ui.BlockedListLine
import com.ralbedor.guard.n1.ui.GuardSheet
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.NewUnitSheet
import com.ralbedor.guard.n1.ui.SecondaryButton
import com.ralbedor.guard.n1.ui.StayPicker
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.UnitField
import com.ralbedor.guard.n1.ui.UnitPicker
import com.ralbedor.guard.n1.ui.colors
import com.ralbedor.guard.n1.ui.unitFieldText
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Small rounded label whose container and text colors come from the given tone; here it shows
 * whether the plate is registered.
 */
@Composable
private fun TonePill(text: String, tone: Tone) {
    val colors = colors(tone)
    Text(
        text,
        modifier = Modifier
            .testTag("vehiculo-registro")
            .clip(CircleShape)
            .background(colors.container)
            .padding(horizontal = GuardSpace.sm, vertical = GuardSpace.xs),
        color = colors.onContainer,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * onRegister receives only a complete draft, and onCreateUnit is handed to NewUnitSheet unchanged.
 * now is read for the blocked-list match, the stay picker and the stay resolution, so passing a
 * fixed clock makes all three repeatable.
 */
@Composable
internal fun VehicleEntry(
    state: PorteriaUiState,
    busy: Boolean,
    onRegister: (PorterDraft) -> Unit,
    onCreateUnit: suspend (String) -> NewUnitResult,
    now: () -> Instant = { Instant.now() },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the plate already cleaned by takePlate, never the raw input.
    var plate by rememberSaveable { mutableStateOf("") }
    // True only while the current plate came from a photo; any manual edit resets it through
    // takePlate.
    var plateRead by rememberSaveable { mutableStateOf(false) }
    var plateNotice by rememberSaveable { mutableStateOf<String?>(null) }
    var showPhotoSheet by rememberSaveable { mutableStateOf(false) }
    remember { mutableStateOf(false) }
    // An empty string means no unit is chosen; the admit action and vehicleDraft both test for
    // isEmpty.
    var unitId by rememberSaveable { mutableStateOf("") }
    // Kept in the formatted shape produced by Rut.asYouType.
    var driverRut by rememberSaveable { mutableStateOf("") }
    // An empty key means no stay has been picked yet; it is turned into an ExpectedStay near the
    // end.
    var stayKey by rememberSaveable { mutableStateOf("") }
    // The raw pick, kept even after the space stops being free; slot below is the filtered value.
    var slotNumber by rememberSaveable { mutableStateOf<Int?>(null) }
    // Switches both the form (reason field instead of parking) and the dock between admit and
    // reject modes.
    var rejecting by rememberSaveable { mutableStateOf(false) }
    var reason by rememberSaveable { mutableStateOf("") }
    var unitSheet by rememberSaveable { mutableStateOf(false) }
    // A non-null value carries the text typed in the unit picker and opens NewUnitSheet.
    var newUnitTyped by rememberSaveable { mutableStateOf<String?>(null) }
    var unitNotice by rememberSaveable { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition from the current plate, so the status pill follows each
    // edit.
    val registry = registeredUnit(state.household, plate)

    // Visitor spaces are numbered 1..n; those held by vehicles inside are taken.
    val parkingRange = 1..state.visitorParking.coerceIn(0, 50)
    // Only entries with a plate hold a vehicle space, and numbers outside the range are ignored;
    // the sorted set drops duplicates. For example, 4 spaces with vehicles inside on 2 and 7 give
    // taken [2] and free [1, 3, 4].
    val takenSlots = state.inside.asSequence()
        .filter { it.plate != null }
        .mapNotNull { it.parkingSpace }
        .filter { it in parkingRange }
        .toSortedSet()
    val spaces = VisitorSpaces(parkingRange.filter { it !in takenSlots }, takenSlots.toList())
    // A chosen space that is no longer free counts as no choice.
    val slot = slotNumber?.takeIf { it in spaces.free }

    // Upper-cases with Locale.ROOT so device locale rules cannot change letters, keeps letters and
    // digits, and cuts to 10 characters. For example, "ab-12 cd" becomes "AB12CD".
    fun takePlate(raw: String, read: Boolean) {
        plate = raw.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(10)
        plateRead = read
        val found = registeredUnit(state.household, plate)
        // Prefills only when no unit is chosen yet, so a unit the guard already picked is never
        // overwritten by the registry.
        if (found != null && unitId.isEmpty()) unitId = found.unitId
    }

    // On grant the notice is cleared and the photo dialog opens; on denial the notice is shown and
    // the dialog stays closed.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        plateNotice = if (granted) null else "Sin permiso de cámara"
        showPhotoSheet = granted
    }

    // Skips the permission request when the camera is already allowed.
    val onPlatePhoto = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showPhotoSheet = true
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.large)
                .border(GuardSize.hairline, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.large)
                .padding(GuardSpace.md),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // isError waits until the field is non-blank, so an empty plate is not shown as
            // invalid.
            OutlinedTextField(
                value = plate,
                onValueChange = { takePlate(it, false) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("vehiculo-patente"),
                textStyle = MaterialTheme.typography.headlineMedium.copy(
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                ),
                label = { Text("Patente") },
                isError = plate.isNotBlank() && EntryGaps.normalizedPlate(plate) == null,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    keyboardType = KeyboardType.Ascii,
                ),
                singleLine = true,
            )
            if (plateRead) {
                Text(
                    "Leída por cámara",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The pill appears only for a plate that normalizedPlate accepts, so a half-typed
            // plate shows neither status.
            if (EntryGaps.normalizedPlate(plate) != null) {
                if (registry != null) {
                    TonePill("Registrado · ${registry.unitLabel}", Tone.Ok)
                } else {
                    TonePill("Sin registro", Tone.Warn)
                }
            }
            // Disabled while the dialog is open, so a second tap cannot open another camera
            // request.
            SecondaryButton(
                "Foto de patente",
                !busy && !showPhotoSheet,
                onPlatePhoto,
                Modifier
                    .fillMaxWidth()
                    .testTag("vehiculo-camara"),
            )
            plateNotice?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // A blank plate is passed as null, and the match is evaluated at the injected time.
        val hit = BlockedMatcher.match(
            state.blocked,
            DocType.Rut,
            driverRut,
            plate.takeIf { !it.isBlank() },
            now(),
        )
        if (hit != null) {
            Banner(hit.title, hit.entry.reason, Tone.Danger)
        }

        BlockedListLine(state)

        // Enabled when picking is allowed or when a new unit can be created, because the picker
        // also leads to creation.
        UnitField(
            unitText = unitFieldText(unitId, null, state.units),
            enabled = state.unitPickerEnabled || state.newUnit != null,
            onClick = { unitSheet = true },
        )
        unitNotice?.let { Banner("Departamento", it, Tone.Info) }
        state.unitsWarning?.let { Banner("Departamentos", it, Tone.Warn) }

        StayPicker(stayKey, { stayKey = it }, now = now)

        // Each keystroke is reformatted by Rut.asYouType before it is stored.
        OutlinedTextField(
            value = driverRut,
            onValueChange = { driverRut = Rut.asYouType(it) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = GuardSize.touch)
                .testTag("vehiculo-conductor"),
            label = { Text("RUT del conductor") },
            placeholder = { Text("Opcional") },
            leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
            // Flagged only once enough characters are in to judge the RUT.
            isError = driverRut.isNotBlank() &&
                !Rut.isValid(driverRut) &&
                driverRut.count { it.isDigit() || it == 'K' } >= 8,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                keyboardType = KeyboardType.Ascii,
            ),
            singleLine = true,
        )

        // Hidden in rejection mode because a rejected draft drops the parking space. Tapping the
        // chip that is already selected clears the choice; tapping another one selects it.
        if (!rejecting && state.visitorParking > 0) {
            VisitorParkingPicker(spaces, slot) { picked ->
                slotNumber = if (picked == slot) null else picked
            }
        }

        if (rejecting) {
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("vehiculo-motivo"),
                label = { Text("Motivo") },
                singleLine = true,
            )
        }

        state.formError?.let { Banner("No se registró", it, Tone.Warn) }
    }

    // The first callback receives the JPEG, the second closes the dialog and clears the notice,
    // and the third only closes it.
    if (showPhotoSheet) {
        DocumentPhotoDialog(
            DocumentCameraRequest(
                DocumentShot.Plate,
                { jpeg: ByteArray ->
                    showPhotoSheet = false
                    plateNotice = null
                    // Runs in the composition's scope, so the read is cancelled if this form
                    // leaves the composition. A plate is taken only when the read returns one, and
                    // it is marked as read by camera; the notice is replaced in either case.
                    scope.launch {
                        val fill = EntryGaps.toPlateFill(EntryGaps.readPlatePhoto(StillPhotoReader.read(jpeg, false)))
                        fill.plate?.let { takePlate(it, true) }
                        plateNotice = fill.notice
                    }
                },
                {
                    showPhotoSheet = false
                    plateNotice = null
                },
                { showPhotoSheet = false },
            ),
        )
    }

    // The first callback passes typed text on to the new-unit flow; the second selects an existing
    // unit and clears any creation notice.
    if (unitSheet) {
        GuardSheet({ unitSheet = false }, false) {
            UnitPicker(
                state.units,
                unitId,
                state.unitPickerEnabled,
                state.newUnit,
                { typed ->
                    newUnitTyped = typed
                    unitSheet = false
                },
            ) { id ->
                unitId = id
                unitNotice = null
                unitSheet = false
            }
        }
    }

    // Shown only while both the typed text and the new-unit mode exist. The first callback takes
    // the created id and its notice, and the second keeps the notice without a unit. Every
    // callback clears newUnitTyped to close the sheet.
    newUnitTyped?.let { typed ->
        state.newUnit?.let { mode ->
            NewUnitSheet(
                state.units,
                typed,
                mode,
                onCreateUnit,
                { id: String, notice: String? ->
                    unitId = id
                    unitNotice = notice
                    newUnitTyped = null
                },
                { notice: String? ->
                    unitNotice = notice
                    newUnitTyped = null
                },
                { newUnitTyped = null },
            )
        }
    }

    // Resolved against the current time on every recomposition; a null stay blocks admission.
    val stay = ExpectedStay.fromKey(stayKey, now())
    if (rejecting) {
        // Built eagerly so the confirm button can be disabled while no draft is possible. It needs
        // a valid plate, a blank or valid RUT and a non-blank reason, but no stay.
        val draft = vehicleDraft(plate, unitId, driverRut, null, PorterOutcome.Rejected, reason)
        PageDock(
            *arrayOf(
                DockAction(
                    icon = R.drawable.ic_arrow_back,
                    label = "Cancelar",
                    testTag = "vehiculo-rechazar",
                    onClick = { rejecting = false },
                    enabled = true,
                ),
                DockAction(
                    icon = R.drawable.ic_close,
                    label = "Registrar rechazo",
                    testTag = "vehiculo-dejar-entrar",
                    style = BigActionStyle.Primary,
                    onClick = { if (draft != null) onRegister(draft) },
                    enabled = !busy && draft != null,
                ),
            ),
            compact = true,
        )
    } else {
        // The first missing piece becomes the label of the admit action.
        val blocker = when {
            // Checks run in this order, so an invalid plate with no unit reads "Patente inválida"
            // and not "Falta depto".
            plate.isBlank() -> "Falta patente"
            EntryGaps.normalizedPlate(plate) == null -> "Patente inválida"
            driverRut.isNotBlank() && !Rut.isValid(driverRut) -> "RUT inválido"
            unitId.isEmpty() -> "Falta depto"
            stay == null -> "Falta tiempo"
            else -> null
        }
        // Rejecting needs neither a unit nor a stay, only a valid plate and a blank or valid RUT.
        val canReject = EntryGaps.normalizedPlate(plate) != null &&
            (driverRut.isBlank() || Rut.isValid(driverRut))
        PageDock(
            *arrayOf(
                DockAction(
                    icon = R.drawable.ic_close,
                    label = "Rechazar",
                    testTag = "vehiculo-rechazar",
                    onClick = { rejecting = true },
                    enabled = !busy && canReject,
                ),
                DockAction(
                    icon = R.drawable.ic_check,
                    label = blocker ?: "Dejar entrar",
                    testTag = "vehiculo-dejar-entrar",
                    style = BigActionStyle.Primary,
                    onClick = {
                        // A missing unit opens the picker instead of registering.
                        if (blocker == "Falta depto") {
                            // This is the one blocker that keeps the button enabled, because
                            // tapping it opens the unit picker.
                            unitSheet = true
                        } else {
                            // slot is the filtered value, so a space that was taken meanwhile is
                            // sent as null. A null draft registers nothing.
                            vehicleDraft(plate, unitId, driverRut, stay, slot = slot)?.let(onRegister)
                        }
                    },
                    enabled = !busy && (blocker == null || blocker == "Falta depto"),
                ),
            ),
            compact = true,
        )
    }
}

/**
 * Shows one chip per free space, labeled with its number, plus a line listing the taken spaces.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VisitorParkingPicker(
    spaces: VisitorSpaces,
    selected: Int?,
    onPick: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        Text(
            "Estacionamiento de visita",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleSmall,
        )
        if (spaces.free.isEmpty()) {
            Text("Sin espacios libres", style = MaterialTheme.typography.bodyMedium)
        } else {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            ) {
                spaces.free.forEach { number ->
                    FilterChip(
                        selected = number == selected,
                        onClick = { onPick(number) },
                        label = { Text("V-$number") },
                    )
                }
            }
        }
        val taken = spaces.taken
        // Chooses singular or plural wording. For example, [2, 5] gives "V-2, V-5 ocupados".
        val takenLine = when (taken.size) {
            0 -> null
            1 -> "V-${taken[0]} ocupado"
            else -> taken.joinToString(", ") { "V-$it" } + " ocupados"
        }
        if (takenLine != null) {
            Text(
                takenLine,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * The household unit that has a vehicle with the same normalized plate, or
 * null when the plate is not valid or not registered.
 */
internal fun registeredUnit(
    household: List<HouseholdUnit>,
    plate: String,
): HouseholdUnit? {
    val entered = EntryGaps.normalizedPlate(plate) ?: return null
    // Both sides pass through normalizedPlate, so a stored plate in another format still matches.
    // When several units list the same plate, the first one in the list wins.
    return household.firstOrNull { unit ->
        unit.vehicles.any { EntryGaps.normalizedPlate(it.plate) == entered }
    }
}

/**
 * Returns null for an invalid plate, for a RUT that is non-blank and invalid, for an admission
 * without a unit or stay, and for a rejection without a reason.
 */
internal fun vehicleDraft(
    plate: String,
    unitId: String,
    driverRut: String,
    stay: ExpectedStay?,
    outcome: PorterOutcome = PorterOutcome.Admitted,
    reason: String? = null,
    slot: Int? = null,
): PorterDraft? {
    val normalized = EntryGaps.normalizedPlate(plate) ?: return null
    if (driverRut.isNotBlank() && !Rut.isValid(driverRut)) return null
    val admitted = outcome == PorterOutcome.Admitted
    // Admitting needs a unit and a stay; rejecting needs a reason.
    if (admitted && (unitId.isEmpty() || stay == null)) return null
    if (!admitted && reason.isNullOrBlank()) return null
    // The document is the parsed RUT, or an empty string when none was typed. The reason is
    // trimmed and kept only for rejections, while stay and parking space are kept only for
    // admissions.
    return PorterDraft(
        PersonType.Visit,
        DocType.Rut,
        driverRut.takeIf { !it.isBlank() }?.let { Rut.parse(it) } ?: "",
        "Vehículo $normalized",
        unitId.takeIf { it.isNotEmpty() },
        normalized,
        outcome,
        reason?.trim()?.takeIf { !admitted },
        kind = VisitKind.Visit,
        stay = stay.takeIf { admitted },
        parkingSpace = slot.takeIf { admitted },
    )
}
