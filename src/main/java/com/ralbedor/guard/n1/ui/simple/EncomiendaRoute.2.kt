package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import com.ralbedor.guard.n1.parcel.ParcelBook
import com.ralbedor.guard.n1.parcel.ParcelDeskGroup
import com.ralbedor.guard.n1.parcel.ParcelPendingRow
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.EmptyState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.timeOfDay

@Composable
fun EncomiendaRow(
    row: ParcelPendingRow,
    canSelect: Boolean,
    onTake: (() -> Unit)?,
) {
    MesonRow(
        category = Categoria.ENCOMIENDA,
        headline = row.unitLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "Encomienda",
        detail = parcelDetail(row.courierLine, row.deskLabel, row.capturedAt),
        modifier = Modifier.testTag("encomienda-${row.id}"),
        trailing =
            onTake?.let { take ->
                {
                    SimpleActionBand(
                        action = SimpleAction(ParcelTake, SemanticColors.Success),
                        enabled = canSelect && row.collectStage == PorterSyncStage.Queued,
                        onAction = take,
                    )
                }
            },
    )
}

@Composable
fun DeskGroupRow(
    group: ParcelDeskGroup,
    canSelect: Boolean,
    onTakeDesk: (() -> Unit)?,
) {
    val onWarnContainer = LocalGuardStatus.current.onWarnContainer
    // Un rótulo que empieza con dígito se muestra como departamento.
    val headline =
        group.unitLabel?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { if (it.first().isDigit()) "Depto $it" else it }
            ?: "Encomienda"
    // Uses the first parcel that has a courier line and keeps the text before " · ", so "A · B"
    // becomes "A". A blank result is dropped.
    val courier =
        group.parcels.firstNotNullOfOrNull { it.courierLine }
            ?.substringBefore(" · ")
            ?.takeIf { it.isNotBlank() }
    val size = group.parcels.size
    val count = if (size == 1) "1 encomienda" else "$size encomiendas"
    val detail =
        listOfNotNull(
            courier,
            count,
            timeOfDay(group.parcels.first().capturedAt, ChileTime.ZONE),
        ).joinToString(" · ")
    MesonRow(
        category = Categoria.ENCOMIENDA,
        headline = headline,
        detail = detail,
        modifier = Modifier.testTag("encomienda-fila-${group.key}"),
        badge = {
            Text(
                text = "${group.parcels.size}",
                color = onWarnContainer,
            )
        },
        trailing =
            onTakeDesk?.let { take ->
                {
                    SimpleActionBand(
                        action = SimpleAction(ParcelTake, SemanticColors.Success),
                        enabled = canSelect && group.parcels.any { it.canTakeFromDesk },
                        onAction = take,
                    )
                }
            },
    )
}

@Composable
fun DeskPage(
    state: DutyUiState,
    view: ParcelView,
    setParcelView: (ParcelView) -> Unit,
    undo: () -> Unit,
    deliverDesk: (ParcelDeskGroup) -> Unit,
) {
    // Runs undo() once when the page enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        undo()
    }
    val parcels = state.parcels
    val deskGroups = ParcelBook.deskGroups(parcels.pending)
    val attentionParcels = parcels.pending.filter { it.collectStage == PorterSyncStage.Attention }
    var query by rememberSaveable { mutableStateOf("") }
    parcels.formError?.let { NotSaved(it) }
    // Counts parcels, not groups, so two groups of three give 6.
    val toGive = deskGroups.sumOf { it.parcels.size }
    val handedOverCount = parcels.handed.count { !it.voided }
    // Voided handovers are reported as returned.
    val voidedCount = parcels.handed.count { it.voided }
    ParcelViews(
        view = view,
        toGive = toGive,
        handedOver = handedOverCount,
        returned = voidedCount,
        setView = setParcelView,
    )
    // Attention rows appear in every view except AT_DESK; the handed view stops after them and
    // never shows the search field.
    if (view != ParcelView.AT_DESK) {
        // Las encomiendas que requieren atención se muestran fuera de la vista de mesón.
        attentionParcels.forEach { attentionRow ->
            HandoverRow(row = attentionRow)
        }
        if (view == ParcelView.HANDED_VIEW) {
            RecentLeft(parcels, view, undo)
            return
        }
    }
    // With nothing at the desk there is no search field; only the ALL view still lists recent
    // handovers.
    if (deskGroups.isEmpty()) {
        EmptyState("Nada por entregar")
        if (view == ParcelView.ALL) {
            RecentLeft(parcels, view, undo)
        }
        return
    }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = GuardSize.touch)
                .testTag("encomienda-buscar"),
        label = { Text("Buscar por departamento") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
    )
    // A blank or whitespace-only query shows every group. Otherwise the match is a
    // case-insensitive substring, and a group with no unitLabel never matches.
    val needle = query.trim()
    val groups =
        if (needle.isEmpty()) {
            deskGroups
        } else {
            deskGroups.filter { group ->
                group.unitLabel.orEmpty().contains(needle, ignoreCase = true)
            }
        }
    // Shown only when the query filtered out every group that exists.
    if (deskGroups.isNotEmpty() && groups.isEmpty()) {
        EmptyState("Sin resultados")
    }
    if (groups.isNotEmpty()) {
        MesonCard(items = groups) { group ->
            DeskGroupRow(
                group = group,
                canSelect = state.useCase != GuardUseCase.Sealed && state.parcels.deliveringParcelId == null,
                onTakeDesk = { deliverDesk(group) },
            )
        }
    }
    if (view == ParcelView.ALL) {
        RecentLeft(parcels, view, undo)
    }
}
