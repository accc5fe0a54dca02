/*
 * Renders the records still waiting to be sent. PorEnviarPage turns the state's per-label queue
 * counts and any known records into QueuedLine entries, then hands them to MesonCard, which draws
 * each one through QueuedRow. Counts are matched to record kinds by their display label in NAMED,
 * so a count whose label is not in NAMED is shown only as a count line. The line-level QueuedRow
 * picks the title, subtitle and icon, and the three-argument overload lays them out beside a
 * ToSendPill.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.QueueKind
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.colors
import com.ralbedor.guard.n1.ui.queueCounts

// Display name of each queue kind, as reported by queueCounts.
private val NAMED = mapOf(
    QueueKind.Checkpoints to "Registros de ronda",
    QueueKind.Incidents to "Incidentes y SOS",
    QueueKind.Visits to "Visitas de portería",
    QueueKind.Parcels to "Encomiendas",
    QueueKind.Logbook to "Libro de novedades",
)

// --- "Por enviar" --------------------------------------------------------
// Pending records: a warn band with the connection note, then the queued
// lines in the shared card; a plain text when nothing is queued.

@Composable
fun ColumnScope.PorEnviarPage(
    state: DutyUiState,
    live: Boolean,
    recordsByKind: Map<QueueKind, List<QueuedRecord>> = emptyMap(),
) {
    val queued = state.queueCounts()
    // Keyed by display label, not by QueueKind; if a label repeats, toMap keeps the last count.
    val queuedCountFor = queued.toMap()
    // The known records of each kind, up to its queued count, oldest first.
    val records = NAMED
        .flatMap { (kind, kindLabel) ->
            val count = queuedCountFor[kindLabel] ?: 0
            // Records beyond the queued count are dropped, and a kind with no count contributes
            // none; e.g. a count of 2 with three known records keeps the first two in list order,
            // before the sort.
            recordsByKind[kind].orEmpty().take(count)
        }
        .sortedBy { it.takenAtMs }
        .map { QueuedLine.Record(it) }
    // Queued items without a known record show up as one line per kind
    // with their remaining count, ahead of the records.
    val lines = buildList<QueuedLine> {
        state.queueCounts().forEach { (name, count) ->
            val kind = NAMED.entries.find { it.value == name }?.key
            val kindRecords = kind?.let { recordsByKind[it] }.orEmpty()
            // E.g. a count of 3 with one known record gives shown 1 and an Others line of 2. This
            // mirrors the take(count) cap above, so each queued item appears once, either as a
            // record or in the remainder.
            val shown = if (kind != null) kindRecords.size.coerceAtMost(count) else 0
            if (count - shown > 0) add(QueuedLine.Others(name, count - shown))
        }
        addAll(records)
    }
    // Empty when no label has a positive count, since records are also capped by the counts; the
    // page then shows only this text, with no band and no card.
    if (lines.isEmpty()) {
        Text(
            text = "Nada por enviar",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        return
    }
    val colors = colors(Tone.Warn)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(colors.container)
            .padding(GuardSpace.lg)
            .testTag("por-enviar-nota"),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
    ) {
        // Decorative icon with no description; the text beside it carries the meaning.
        Icon(
            painter = painterResource(R.drawable.ic_cloud_off),
            contentDescription = null,
            modifier = Modifier.size(GuardSize.icon),
            tint = colors.onContainer,
        )
        // The band appears whenever something is queued; only its wording depends on live.
        Text(
            text = if (live) "Se envía solo" else "Sin señal",
            color = colors.onContainer,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    // The cast holds because lines is built only from QueuedLine values.
    MesonCard(lines) { QueuedRow(it as QueuedLine) }
}

// Maps either line shape onto the row's title, subtitle and icon.
@Composable
private fun QueuedRow(line: QueuedLine) {
    // E.g. an Others line of 2 for parcels reads "2 Encomiendas"; a record with a non-null at
    // reads "title, at".
    val title = when (line) {
        is QueuedLine.Record -> line.record.at?.let { "${line.record.title}, $it" } ?: line.record.title
        is QueuedLine.Others -> "${line.count} ${line.label}"
    }
    // Others lines get an empty subtitle and the send icon. A record's where is trimmed of leading
    // and trailing spaces, hyphens and middle dots, and a null where becomes an empty string.
    QueuedRow(
        title,
        (line as? QueuedLine.Record)?.record?.where?.trim(' ', '-', '·').orEmpty(),
        when (line) {
            is QueuedLine.Record -> line.record.icon
            is QueuedLine.Others -> R.drawable.ic_send
        },
    )
}

// One queued line: icon tile, title and subtitle, and the "Por enviar" pill.
@Composable
private fun QueuedRow(title: String, subtitle: String, icon: Int) {
    // Every queued row uses the teal tile colors, whatever its kind.
    val teal = LocalGuardStatus.current.tiles.teal
    // The minimum height is the touch size plus a small gap. Merged semantics let accessibility
    // services read the tile, texts and pill as one element.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GuardSize.touch + GuardSpace.sm)
            .semantics(mergeDescendants = true) { }
            .padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon, teal.container, teal.content)
        // Weight 1f gives the texts the width left after the tile.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        ) {
            // Long titles stop at two lines with an ellipsis; the subtitle has no line limit.
            Text(
                text = title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            ToSendPill()
        }
    }
}

/**
 * Warn-toned capsule under each row's texts, using the same colors as the page's connection band.
 */
@Composable
private fun ToSendPill() {
    val colors = colors(Tone.Warn)
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(colors.container)
            .padding(horizontal = GuardSpace.sm, vertical = GuardSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative, like the band icon; the "Por enviar" label carries the meaning.
        Icon(
            painter = painterResource(R.drawable.ic_cloud_off),
            contentDescription = null,
            modifier = Modifier.size(GuardSize.iconSmall),
            tint = colors.onContainer,
        )
        Text(
            text = "Por enviar",
            color = colors.onContainer,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
