/*
 * Builds one time-ordered "Hoy" timeline for the current duty from the porter, parcel, logbook and
 * shift data in DutyUiState, and draws it as a bordered list of event rows. TurnoTimeline turns
 * each source row into a TurnoEvento, sorts the events by time and hands each one to
 * TurnoEventoRow. TurnoEventoRow picks an icon and tint from the event type. Timestamp strings go
 * through String.parse, whose OffsetDateTime.MIN fallback both sorts first and hides the time in
 * the row. When there are no events, nothing is drawn at all.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.SyncStage

import java.time.OffsetDateTime

/** The icon of each kind of event. */
private fun TurnoEventoTipo.icon(): Int = when (this) {
    // The when has no else branch, so adding a new TurnoEventoTipo will not compile until it is
    // given an icon here.
    TurnoEventoTipo.Entrada -> R.drawable.ic_login
    TurnoEventoTipo.Salida -> R.drawable.ic_logout
    TurnoEventoTipo.Paquete -> R.drawable.ic_package_2
    TurnoEventoTipo.Entrega -> R.drawable.ic_local_shipping
    TurnoEventoTipo.Libro -> R.drawable.ic_description
    TurnoEventoTipo.Turno -> R.drawable.ic_schedule
}

@Composable
internal fun TurnoEventoRow(evento: TurnoEvento) {
    val scheme = MaterialTheme.colorScheme
    // The tint colours the icon and, at 16% alpha, fills the circle behind it, so each event type
    // reads as one colour.
    val tint = when (evento.type) {
        TurnoEventoTipo.Entrada -> LocalGuardStatus.current.ok
        TurnoEventoTipo.Salida -> MaterialTheme.colorScheme.onSurfaceVariant
        TurnoEventoTipo.Paquete, TurnoEventoTipo.Entrega, TurnoEventoTipo.Turno -> MaterialTheme.colorScheme.primary
        TurnoEventoTipo.Libro -> LocalGuardStatus.current.warn
    }
    // Merging descendants lets accessibility services read the icon, title, detail and status as a
    // single item; the icon's null contentDescription leaves the title to name the event.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GuardSize.touch)
            .padding(horizontal = GuardSpace.md, vertical = GuardSpace.sm)
            .testTag("turno-evento")
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(GuardSize.iconLarge)
                .clip(CircleShape)
                .background(tint.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(evento.type.icon()),
                contentDescription = null,
                modifier = Modifier.size(GuardSize.icon),
                tint = tint,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        ) {
            Text(
                text = evento.title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Events whose timestamp could not be parsed carry OffsetDateTime.MIN and show no time.
            val time = evento.at.takeIf { it != OffsetDateTime.MIN }?.let { ChileTime.hhmm(it) }
            // The second line joins whatever is present: time "14:05" and detail "Depto 12" give
            // "14:05 · Depto 12", a blank detail gives just "14:05", and neither gives empty text.
            // "tnum" requests tabular digits so the times line up from row to row.
            Text(
                text = listOfNotNull(time, evento.detail.takeIf { it.isNotBlank() }).joinToString(" · "),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        StatusIcon(evento.sync, size = GuardSize.icon)
    }
}

@Composable
internal fun TurnoTimeline(state: DutyUiState) {
    // Events are collected in source order and then sorted by time. Kotlin's sortedBy is stable,
    // so events with equal times keep this insertion order, for example an entry before its exit.
    val eventos = buildList {
        state.porter.today.forEach { row ->
            add(
                TurnoEvento(
                    at = row.enteredAt.parse(),
                    type = TurnoEventoTipo.Entrada,
                    title = "Entró ${row.name}",
                    detail = listOfNotNull(
                        row.unitLabel?.takeIf { it.isNotBlank() },
                        EntryGaps.of(row.docType, row.docNumber).text,
                    ).joinToString(" · "),
                    sync = asMark(row.stage, false),
                ),
            )
            // An exit event is added only once exitedAt is set. It reuses the entry's detail and
            // sync stage.
            row.exitedAt?.let { exitedAt ->
                add(
                    TurnoEvento(
                        at = exitedAt.parse(),
                        type = TurnoEventoTipo.Salida,
                        title = "Salió ${row.name}",
                        detail = listOfNotNull(
                            row.unitLabel?.takeIf { it.isNotBlank() },
                            EntryGaps.of(row.docType, row.docNumber).text,
                        ).joinToString(" · "),
                        sync = asMark(row.stage, false),
                    ),
                )
            }
        }
        // Pending parcels are timed by when they were captured, and their mark follows the receive
        // stage.
        state.parcels.pending.forEach { row ->
            add(
                TurnoEvento(
                    at = row.capturedAt.parse(),
                    type = TurnoEventoTipo.Paquete,
                    title = "Encomienda recibida",
                    detail = row.unitLabel.orEmpty(),
                    sync = asMark(row.receiveStage, false),
                ),
            )
        }
        // Handed parcels are timed by collection, so a parcel appears here under its collection
        // time.
        state.parcels.handed.forEach { row ->
            add(
                TurnoEvento(
                    at = row.collectedAt.parse(),
                    type = TurnoEventoTipo.Entrega,
                    title = "Entregada a ${row.collectorName}",
                    detail = row.unitLabel.orEmpty(),
                    sync = asMark(row.stage, false),
                ),
            )
        }
        state.logbook.rows.forEach { row ->
            add(
                TurnoEvento(
                    at = row.capturedAt.parse(),
                    type = TurnoEventoTipo.Libro,
                    title = row.title.takeIf { it.isNotBlank() && !it.equals(row.typeLabel, true) }?.let { "${row.typeLabel}: $it" } ?: row.typeLabel,
                    detail = row.body,
                    sync = asMark(row.stage, false),
                ),
            )
        }
        state.assignedShift?.let { shift ->
            // The shift start is only listed while a duty session exists.
            val sessionSync = when (val session = state.session) {
                is DutySession.ClockInUnconfirmed -> SyncStage.Queued
                is DutySession.Active -> if (session.serverSessionId != null) SyncStage.Confirmed else SyncStage.Queued
                is DutySession.ClockOutPending -> SyncStage.Confirmed
                DutySession.Idle -> null
            }
            sessionSync?.let { sync ->
                add(
                    TurnoEvento(
                        at = shift.startsAt,
                        type = TurnoEventoTipo.Turno,
                        title = "Inicio de turno",
                        detail = shift.postName.orEmpty(),
                        sync = sync,
                    ),
                )
            }
        }
    }.sortedBy { it.at }

    // Returning early skips the heading as well, so an empty day leaves no trace on screen.
    if (eventos.isEmpty()) return

    val scheme = MaterialTheme.colorScheme
    // The heading and the surface are emitted as siblings into the caller's layout rather than
    // wrapped together.
    Text(
        text = "Hoy",
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier
            .padding(top = GuardSpace.xs)
            .semantics { heading() },
    )
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("turno-timeline"),
        shape = MaterialTheme.shapes.medium,
        color = scheme.surfaceContainerLow,
        border = BorderStroke(GuardSize.hairline, scheme.outlineVariant),
    ) {
        Column {
            // A divider goes before every row except the first, so dividers only ever sit between
            // rows.
            eventos.forEachIndexed { index, evento ->
                if (index > 0) {
                    HorizontalDivider(color = scheme.outlineVariant)
                }
                TurnoEventoRow(evento)
            }
        }
    }
}

/**
 * This is a public extension on every String. A null from ChileTime.parse becomes
 * OffsetDateTime.MIN, which sorts before every real time and is the value TurnoEventoRow checks to
 * hide the time.
 */
fun String.parse(): OffsetDateTime = ChileTime.parse(this) ?: OffsetDateTime.MIN
