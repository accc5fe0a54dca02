/*
 * Builds the report screen where a guard picks or accepts a proposed incident type, types or
 * dictates a description, adds photos and sends, then follows that send until its outcome is
 * known. The description, the picked type, a send deferred during dictation, and the pending
 * send's key and stamp are kept with rememberSaveable, so they persist across recreation. Pressing
 * send records a receipt made of the type key and that type's sent counter. Each later composition
 * asks state.reportOutcome about that receipt: Kept clears the form and reports up, NotKept swaps
 * the form for an error panel, and Saving keeps the form with the send button disabled.
 * ReportToast words the confirmation for a receipt from the same outcome.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.dictation.DictationController
import com.ralbedor.guard.n1.dictation.DictationState
import com.ralbedor.guard.n1.dictation.appendDictated
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.incident.IncidentFactory
import com.ralbedor.guard.n1.incident.IncidentTypeChoice
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.IncidentPhotoActions
import com.ralbedor.guard.n1.ui.IncidentPhotoSection
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.PreparedSpark
import com.ralbedor.guard.n1.ui.ReportOutcome
import com.ralbedor.guard.n1.ui.ReportReceipt
import com.ralbedor.guard.n1.ui.ReportSend
import com.ralbedor.guard.n1.ui.RutDots
import com.ralbedor.guard.n1.ui.SendProblem
import com.ralbedor.guard.n1.ui.SyncStage
import com.ralbedor.guard.n1.ui.proposeReportType
import com.ralbedor.guard.n1.ui.rememberCameraOpener
import com.ralbedor.guard.n1.ui.rememberDictation
import com.ralbedor.guard.n1.ui.reportOutcome
import com.ralbedor.guard.n1.ui.reportTypes

/** Height of the error panel shown when a sent report was not kept. */
private val ERROR_HEIGHT = 440.dp

/** Short labels for the known incident type keys. */
private val TYPE_LABELS: Map<String, String> = mapOf(
    "robo" to "Robo",
    "intrusion" to "Intrusión",
    "dano" to "Daño",
    "emergencia_medica" to "Médica",
    "falla_tecnica" to "Falla",
    "libro:observacion" to "Novedad",
    "otro" to "Otro",
)

/**
 * The location sentence of a report: the report takes the last fix only while on duty with GPS
 * on (as [IncidentFactory.report] does).
 */
private fun reportLocationNote(state: DutyUiState): String {
    // Only the latitude of the pair returned by gpsIfOnDuty is checked, and a non-null value means
    // a fix goes with the report. The caller compares the returned sentence against the first
    // literal, so both strings must change together.
    val (lat, _) = IncidentFactory.gpsIfOnDuty(state.session, state.lastFix)
    return if (lat != null) "Se adjunta tu ubicación." else "Sin ubicación ahora."
}

/** The dictation button beside the photo: starts dictation, or ends it while listening. */
@Composable
private fun DictateAction(dictation: DictationController, modifier: Modifier, minSize: Dp) {
    // The label and icon both follow whether dictation is listening, while tapping is left to the
    // controller. The button is disabled when the controller reports dictation as unavailable.
    val listening = dictation.state is DictationState.Listening
    BigAction(
        if (listening) "Terminar" else "Dictar",
        if (listening) R.drawable.ic_stop else R.drawable.ic_mic,
        { dictation.tap() },
        modifier.testTag("report-dictate"),
        BigActionStyle.Outline,
        false,
        enabled = dictation.available,
        minSize = minSize,
    )
}

/** Whether the report goes out with the guard's location. */
@Composable
private fun PlaceLine(located: Boolean) {
    // The warn colour comes from the guard status composition local and marks the no-location
    // case. Merged semantics make the icon and the text read as one item, and the text alone
    // carries the meaning.
    val warn = LocalGuardStatus.current.warn
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier.testTag("report-place").semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painterResource(if (located) R.drawable.ic_location_on else R.drawable.ic_location_off),
            contentDescription = null,
            tint = if (located) scheme.onSurfaceVariant else warn,
        )
        Text(
            if (located) "Con ubicación" else "Sin ubicación ahora",
            color = if (located) scheme.onSurfaceVariant else warn,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** Where the report goes, with the proposed type above it when there is one. */
@Composable
private fun ReportHint(destination: String, proposed: String?) {
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier.testTag("report-destination").semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(R.drawable.ic_schedule), contentDescription = null, tint = scheme.onSurfaceVariant)
        Column {
            // The "Propuesto" row is composed only when a proposal exists, so the destination line
            // moves up when there is none.
            if (proposed != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(GuardSpace.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PreparedSpark()
                    Text(
                        "Propuesto: $proposed",
                        color = scheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            Text(
                destination,
                Modifier.fillMaxWidth(),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/** Confirmation toast for a sent report, worded by its sync stage. */
@Composable
internal fun ReportToast(state: DutyUiState, receipt: ReportReceipt?, onDismiss: () -> Unit) {
    // When the receipt is null, or its outcome is anything other than Kept, kept is null, the
    // stage falls back to Queued and no face is used.
    val kept = receipt?.let { state.reportOutcome(it) } as? ReportOutcome.Kept
    val stage = kept?.stage ?: SyncStage.Queued
    val face = kept?.face
    // Sync stages in declaration order.
    val words = if (face != null) face.words else when (stage.ordinal) {
        0, 1 -> "Reporte en cola"
        2 -> "Reporte no enviado"
        3, 4 -> "Reporte enviado"
        else -> throw NoWhenBranchMatchedException()
    }
    // A face replaces both the stage's wording and its glyph. Its mark ordinals 0 to 2 map to
    // clock, check and alert, in that order.
    val glyph = if (face != null) {
        when (face.mark.ordinal) {
            0 -> StatusGlyph.Clock
            1 -> StatusGlyph.Check
            2 -> StatusGlyph.Alert
            else -> throw NoWhenBranchMatchedException()
        }
    } else {
        stage.mark().glyph
    }
    // The stage is always passed to the toast, even when the face overrides the words and glyph.
    ConfirmToast(
        words,
        stage,
        onDismiss,
        glyph = glyph,
        sentence = if (face != null) face.sentence else stage.mark().sentence,
    )
}

/**
 * Report form: type chips, a dictation-capable text field, photo, destination and place lines,
 * and the send action. While a sent report is pending, the page follows its outcome.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.ReportarRoute(
    state: DutyUiState,
    photo: IncidentPhotoActions,
    onSend: (text: String, type: String, photos: List<CapturedPhoto>) -> Unit,
    onSent: (ReportReceipt) -> Unit,
    receipt: Int,
    notices: @Composable ColumnScope.() -> Unit,
    bottomClearance: Boolean,
    extra: @Composable ColumnScope.() -> Unit,
) {
    Text(
        "Nueva novedad",
        Modifier.padding(bottom = GuardSpace.sm).semantics { heading() },
        style = MaterialTheme.typography.headlineSmall,
    )
    var text by rememberSaveable { mutableStateOf("") }
    var picked by rememberSaveable { mutableStateOf<String?>(null) }
    var sendOnHeard by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingKey by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingStamp by rememberSaveable { mutableIntStateOf(0) }
    // Starts equal to the receipt argument, so only a later change in that value counts as new.
    var seenReceipt by rememberSaveable { mutableIntStateOf(receipt) }
    // A new receipt value drops the pending send.
    if (seenReceipt != receipt) {
        // For example, if the parent changes receipt from 3 to 4, the pending key is cleared,
        // pending becomes null and the send button can be enabled again.
        seenReceipt = receipt
        pendingKey = null
    }
    // The stamp is the type's sent counter before the press (reportOutcome reads the outcome
    // against it); it is set before the key, so the Kept effect, keyed on the receipt, runs once
    // per send.
    fun send(type: String, photos: List<CapturedPhoto> = listOfNotNull(state.incidentPhoto) + state.reportMorePhotos) {
        // Observation sends are counted by observationSent and every other type by incidentSent.
        // By default the photos are the main incident photo, when present, followed by the extra
        // photos.
        pendingStamp = if (type == "libro:observacion") state.observationSent else state.incidentSent
        pendingKey = type
        onSend(text, type, photos)
    }
    // Pending is null while nothing is awaiting an outcome. For example, pressing send on "robo"
    // when incidentSent is 7 yields ReportReceipt("robo", 7).
    val pending = pendingKey?.let { ReportReceipt(it, pendingStamp) }
    // Starts as the incident send state. Both the NotKept branch and the observation branch
    // further down can replace it.
    var report = state.incidentReport
    if (pending != null) {
        when (state.reportOutcome(pending)) {
            is ReportOutcome.Kept -> LaunchedEffect(pending) {
                text = ""
                picked = null
                pendingKey = null
                onSent(pending)
            }
            ReportOutcome.NotKept -> {
                // An observation that was not kept reads its problem from the observation send
                // state instead of the incident one.
                if (pending.typeKey == "libro:observacion") report = state.observationReport
                // A problem is read only from a NeedsAttention state without an id, and any other
                // state leaves it null, which gives the generic retry.
                val problem = (report as? ReportSend.NeedsAttention)?.takeIf { it.id == null }?.problem
                val photoNotReady = problem == SendProblem.PhotoNotReady
                notices()
                ErrorPanel(
                    if (problem == SendProblem.PhotoNotReady) "Foto no lista" else "No se guardó",
                    if (photoNotReady) "Sin foto" else "Reintentar",
                    if (photoNotReady) R.drawable.ic_close else R.drawable.ic_refresh,
                    {
                        // For a photo that was not ready, all photos are removed and the send is
                        // repeated with an empty list. Otherwise the retry resends with the
                        // default photos. Both paths reuse the description, which has not been
                        // cleared.
                        if (photoNotReady) {
                            photo.removeAll()
                            send(pending.typeKey, emptyList())
                        } else send(pending.typeKey)
                    },
                    Modifier.fillMaxWidth().weight(1f, fill = false).height(ERROR_HEIGHT),
                )
                // The early return leaves the error panel as the only content, so the form and
                // send button are not composed.
                return
            }
            // While saving, the form stays visible and the send button is disabled because pending
            // is non-null.
            ReportOutcome.Saving -> {}
        }
    }
    // While the camera is open, the photo section takes the remaining space instead of the form.
    if (state.incidentCameraOpen) {
        notices()
        IncidentPhotoSection(state, photo, Modifier.weight(1f))
        return
    }
    // Each dictated result is appended to the current description through appendDictated.
    val dictation = rememberDictation { text = appendDictated(text, it) }
    val dictationNotice: String? = when (val current = dictation.state) {
        DictationState.Idle -> null
        DictationState.AskingPermission ->
            "Para pasar tu voz a texto, permite el micrófono. No se graba audio."
        is DictationState.Listening ->
            if (current.finishing) "Procesando…"
            else if (current.heard.isNotEmpty()) "Escuchando: «${current.heard}»"
            else "Escuchando… Habla y toca de nuevo para terminar."
        DictationState.Done -> "Listo. Revisa el texto; nada se envía solo."
        DictationState.Cut ->
            "Se cortó el dictado. Dejé lo que alcancé a oír; revisa el texto."
        DictationState.PermissionDenied ->
            "Sin permiso de micrófono no hay dictado. Escribe con el teclado."
        // Failure reasons in declaration order.
        is DictationState.Failed -> when (current.failure.ordinal) {
            0 -> "No te escuché. Toca el micrófono y habla de nuevo."
            1 -> "Sin red, este teléfono no puede dictar. Escribe con el teclado."
            2 -> "Este teléfono no dicta en español. Escribe con el teclado."
            3 -> "El teléfono está bajando el español. Prueba más tarde o escribe."
            4 -> "Este teléfono no tiene dictado. Escribe con el teclado."
            5 -> "El dictado no respondió. Toca el micrófono de nuevo o escribe."
            6 -> "Sin permiso de micrófono no hay dictado. Escribe con el teclado."
            else -> throw NoWhenBranchMatchedException()
        }
    }
    val listening = dictation.state as? DictationState.Listening
    val types = reportTypes(state.incidentTypes)
    // A proposal is made only while no type has been picked by hand. It is built from the text
    // plus the words heard so far, so it updates during dictation.
    val proposal = if (picked == null) {
        proposeReportType(appendDictated(text, listening?.heard ?: ""), types)
    } else {
        null
    }
    // Precedence goes from the manual pick, to the proposal, to the observation book. For example,
    // with no pick and no proposal, the report goes to "libro:observacion".
    val type = picked ?: proposal?.key ?: "libro:observacion"
    // A send pressed while dictating goes out once the dictation is done.
    val heardFor = sendOnHeard
    if (heardFor != null && listening == null) {
        // sendOnHeard is cleared first so the deferred send is tried only once. It goes out only
        // if dictation ended as Done, and after Cut or Failed the guard has to press send again.
        LaunchedEffect(heardFor) {
            sendOnHeard = null
            if (dictation.state == DictationState.Done) send(heardFor)
        }
    }
    // Reuses the sentence from reportLocationNote, so this check depends on that exact literal.
    val located = reportLocationNote(state) == "Se adjunta tu ubicación."
    val form = rememberScrollState()
    val typing = remember { BringIntoViewRequester() }
    var fieldSize by remember { mutableStateOf(IntSize.Zero) }
    LaunchedEffect(state.errorMessage) {
        // Scrolling by the negative current offset brings the form back to the top, where the
        // notices are shown. For example, an offset of 600 px becomes scrollBy(-600).
        if (!state.errorMessage.isNullOrBlank()) form.scrollBy(-form.value.toFloat())
    }
    Column(
        Modifier.weight(1f).fillMaxWidth().verticalScroll(form).testTag("report-form"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        notices()
        Text(
            "¿Qué pasó?",
            Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        TypeChips(types, type, proposal?.key) { picked = it }
        // The field grows from three to five lines. Its measured size feeds the bring-into-view
        // effect below.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth().testTag("report-text")
                .bringIntoViewRequester(typing)
                .onSizeChanged { fieldSize = it },
            label = { Text("Descripción") },
            supportingText = dictationNotice?.let { notice -> { Text(notice) } },
            maxLines = 5,
            minLines = 3,
        )
        // Keeps the lower half of the growing field in view while typing.
        LaunchedEffect(text) {
            // The check waits for non-empty text and a first layout. For example, at a height of
            // 200 px the requested rect spans y 100 to 200.
            if (text.isNotEmpty() && fieldSize.height > 0) {
                val height = fieldSize.height.toFloat()
                typing.bringIntoView(Rect(0f, height / 2, fieldSize.width.toFloat(), height))
            }
        }
        val openCamera = rememberCameraOpener(photo)
        Row(
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DictateAction(dictation, Modifier.weight(1f), MinTap)
            // The photo button exists only until a main photo is taken and is disabled while busy.
            // After that, the spacer keeps the dictation button at half the row width.
            if (state.incidentPhoto == null) {
                BigAction(
                    "Foto",
                    R.drawable.ic_photo_camera,
                    openCamera,
                    Modifier.weight(1f).testTag("report-photo"),
                    BigActionStyle.Outline,
                    false,
                    enabled = !state.busy,
                    minSize = MinTap,
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
        }
        // The extra photos (up to two more) are listed under the main one.
        IncidentPhotoSection(state, photo, addMoreAsInlineLastItem = true)
        // With bottomClearance set, the line says the report goes out when the signal returns,
        // plus a photo note when a main photo exists. Otherwise the observation type reads "Libro
        // de novedades" and every other type reads "Alerta a central".
        val destination = if (bottomClearance) {
            "Se envía al volver la señal" + (if (state.incidentPhoto != null) " · la foto después" else "")
        } else if (type == "libro:observacion") {
            "Libro de novedades"
        } else {
            "Alerta a central"
        }
        // The short label from TYPE_LABELS is used when the key is known, and otherwise the
        // choice's own label.
        ReportHint(destination, proposal?.let { TYPE_LABELS[it.key] ?: it.label })
        PlaceLine(located)
        // The SOS warning appears only with bottomClearance, in error colour, and is read as one
        // item.
        if (bottomClearance) {
            Column(Modifier.semantics(mergeDescendants = true) {}) {
                Text(
                    "¿Necesitas ayuda urgente?",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    "Sin conexión, SOS no llega a central.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        extra()
    }
    if (type == "libro:observacion") {
        // For the observation type, the observation state counts only while it is a saving Draft.
        // In every other case it becomes a fresh non-saving Draft, so the label and the in-flight
        // check see it as idle.
        report = (state.observationReport as? ReportSend.Draft)?.takeIf { it.saving } ?: ReportSend.Draft(false)
    }
    // The button label is derived from whichever send state was chosen above.
    val sendLabel = RutDots.buttonLabel(report)
    val onPress: () -> Unit = {
        if (listening != null) {
            sendOnHeard = type
            dictation.stop()
        } else {
            send(type)
        }
    }
    BigAction(
        sendLabel,
        R.drawable.ic_check,
        onPress,
        Modifier.fillMaxWidth().padding(top = GuardSpace.sm).testTag("report-send"),
        BigActionStyle.Primary,
        false,
        enabled = pending == null && sendOnHeard == null && !RutDots.inFlight(report),
        minSize = DockHeight,
    )
}

/**
 * Lays out one filter chip per type, wrapping onto new rows as needed. A chip is selected when its
 * key equals the effective type, and the proposed key also gets a spark icon.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TypeChips(
    types: List<IncidentTypeChoice>,
    selected: String,
    proposed: String?,
    onPick: (String) -> Unit,
) {
    FlowRow(
        Modifier.fillMaxWidth().testTag("report-types"),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        types.forEach { choice ->
            FilterChip(
                selected = choice.key == selected,
                onClick = { onPick(choice.key) },
                label = { Text(TYPE_LABELS[choice.key] ?: choice.label) },
                leadingIcon = if (choice.key == proposed) {
                    { PreparedSpark() }
                } else {
                    null
                },
            )
        }
    }
}
