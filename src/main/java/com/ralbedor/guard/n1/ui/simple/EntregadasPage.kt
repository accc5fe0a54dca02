/*
 * Draws the handed-out parcels page: view-filter chips with counts, history cards for server rows,
 * and the list of handed-out parcels. RecentLeft filters the handed rows of ParcelUiState by the
 * chosen ParcelView, shows an offline chip or refresh notice, then shows either an empty card or
 * one LeftCard per row. Both card kinds go through ParcelLines, which draws the package tile, a
 * title that falls back to "Encomienda", and the non-blank lines under it. Times are shown in
 * ChileTime.ZONE through timeOfDay, and dayAndTime puts a DayPick day label in front.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.ColumnScope
import com.ralbedor.guard.n1.ui.SyncStage
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.day.DayPick
import com.ralbedor.guard.n1.parcel.ParcelHandedRow
import com.ralbedor.guard.n1.parcel.ParcelServerRow
import com.ralbedor.guard.n1.parcel.ParcelUiState
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.GuardCard
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.GuardTileShape
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.colors
import com.ralbedor.guard.n1.ui.timeOfDay

import java.time.OffsetDateTime

/** Grouped counts + onTap for the three view-filter chips. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ParcelViews(
    chosen: ParcelView,
    atDesk: Int,
    handed: Int,
    voided: Int,
    onPick: (ParcelView) -> Unit,
) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        // Chips follow ParcelView.entries order, and the when has a branch for each entry, so a
        // new entry needs its own count here. ALL sums all three counts: 3 at the desk, 5 handed
        // and 1 voided give 9.
        ParcelView.entries.forEach { v ->
            val count = when (v) {
                ParcelView.AT_DESK -> atDesk
                ParcelView.HANDED_VIEW -> handed
                ParcelView.ALL -> atDesk + handed + voided
            }
            // remember keyed on onPick and v hands the chip the same lambda across recompositions
            // until either key changes.
            MesonChip(
                v.label,
                null,
                remember(onPick, v) { { onPick(v) } },
                Modifier.testTag(v.tag),
                count,
                v == chosen,
            )
        }
    }
}

/** History card for one parcel row from the server list. */
@Composable
fun ParcelHistoryRow(row: ParcelServerRow) {
    GuardCard(
        modifier = Modifier.testTag("historial-encomienda-${row.id}"),
    ) {
        ParcelLines(
            row.unitLabel ?: "Encomienda",
            listOfNotNull(
                listOfNotNull(row.carrier.ifBlank { null }, timeOfDay(row.receivedAt, ChileTime.ZONE)).joinToString(" \u00b7 "),
                row.collectorName?.let { "Retir\u00f3 $it" },
                "Anulada".takeIf { row.status == "voided" },
            ),
        )
    }
}

/**
 * Handed-out parcels for the chosen view; voided rows only show under [ParcelView.ALL].
 * When the list is an offline copy it shows the copy's time, or a notice with a refresh
 * action when that time is unknown.
 */
@Composable
fun RecentLeft(
    parcels: ParcelUiState,
    view: ParcelView,
    onRefresh: () -> Unit,
) {
    // Voided rows stay only under ALL. AT_DESK and HANDED_VIEW both drop them before the empty
    // check below.
    val list = parcels.handed.filter { view == ParcelView.ALL || !it.voided }

    if (parcels.handedOffline) {
        val handedAt = parcels.handedAt
        if (handedAt != null) {
            // trim removes the trailing space when timeOfDay returns null, which leaves just
            // "Copia".
            StatusChip("Copia ${timeOfDay(handedAt, ChileTime.ZONE).orEmpty()}".trim(), icon = R.drawable.ic_cloud_off, tone = Tone.Warn)
        } else {
            IncompleteListNotice(onRefresh)
        }
    }

    // An empty list shows the empty card only under HANDED_VIEW. Other views show nothing here,
    // though the offline chip or notice above may still appear.
    if (list.isEmpty()) {
        if (view == ParcelView.HANDED_VIEW) NoneHanded()
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
        list.forEach { LeftCard(it) }
    }
}

@Composable
private fun LeftCard(row: ParcelHandedRow) {
    GuardCard(
        modifier = Modifier.testTag("entregada-${row.key}"),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.md), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                ParcelLines(
                    row.unitLabel ?: "Encomienda",
                    listOfNotNull(
                        listOfNotNull(row.collectorName.ifBlank { null }, dayAndTime(row.collectedAt)).joinToString(" \u00b7 "),
                        "Anulada".takeIf { row.voided },
                    ),
                )
            }
            StatusIcon(asMark(row.stage, false), size = GuardSize.iconSmall)
        }
    }
}

/** The tile, the title and the lines under it of one parcel card. */
@Composable
private fun ParcelLines(title: String, lines: List<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.md), verticalAlignment = Alignment.CenterVertically) {
        LeftTile()
        Column {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // Blank lines are filtered out, so an inner join that came out empty draws no empty
            // Text.
            lines.filter { it.isNotBlank() }.forEach {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The handed-over list is an offline copy of unknown age: says so, with a way to ask again. */
@Composable
private fun IncompleteListNotice(onRefresh: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm), verticalAlignment = Alignment.CenterVertically) {
        Text("Lista incompleta", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = onRefresh) { Text("Actualizar") }
    }
}

@Composable
private fun LeftTile() {
    // The tile takes the neutral tone's container and onContainer colours, and the parcel cards
    // and the empty card share it.
    val f = colors(Tone.Neutral)
    Box(
        modifier = Modifier.size(GuardSize.iconButton).clip(GuardTileShape).background(f.container),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(R.drawable.ic_package_2), contentDescription = null, modifier = Modifier.size(GuardSize.icon), tint = f.onContainer)
    }
}

@Composable
private fun NoneHanded() {
    GuardCard(modifier = Modifier.testTag("entregadas-vacio")) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LeftTile()
            Text(text = "Sin entregas", style = MaterialTheme.typography.titleMedium)
        }
    }
}

// Day label plus Chile clock time for an ISO offset timestamp; null when missing or unparseable.
private fun dayAndTime(handedAt: String?): String? {
    // The instant is moved into the Chile zone before the date is taken, so the day label follows
    // the Chile calendar day rather than the offset written in the string.
    val at = handedAt?.let { runCatching { OffsetDateTime.parse(it).atZoneSameInstant(ChileTime.ZONE) }.getOrNull() } ?: return null
    // timeOfDay parses the raw string again for the clock part. trim drops the trailing space if
    // that returns null, leaving only the day label.
    return "${DayPick.label(at.toLocalDate())} ${timeOfDay(handedAt, ChileTime.ZONE).orEmpty()}".trim()
}
