/*
 * Draws one visit row of the day's porter list as a Compose column: a header with name, entry time
 * and sync icon, then the document line, a row with the state chip and a destination summary, and
 * finally an auto-close notice and the authorizer when present. The visit state picks the chip's
 * words, icon and tone through separate `when` blocks. The icon and tone blocks and the words
 * property have no else branch, so each new VisitDayState must be handled in all three. mark()
 * turns the porter sync stage into the stage the icon shows.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.PorterDayRow
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.UnitName
import com.ralbedor.guard.n1.porter.VisitDayState
import com.ralbedor.guard.n1.porter.VisitKind
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.AuthorizerText
import com.ralbedor.guard.n1.ui.DocLineText
import com.ralbedor.guard.n1.ui.SyncStage
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.colors
import com.ralbedor.guard.n1.ui.timeOfDay

/**
 * Una fila del día por visita: nombre, hora de entrada y estado de
 * sincronización; el documento; estado, tipo y destino; y los avisos.
 */
@Composable
internal fun DayRow(row: PorterDayRow, modifier: Modifier = Modifier) {
    // Every test tag below ends in this key, so tests can find each element of a given visit.
    val key = row.key

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("visita-$key"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Nombre, hora de entrada y estado de sincronización. Sin nombre se
        // muestra el documento.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = MinTap),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank name falls back to the document label, so the title is filled even when no
            // name was recorded.
            Text(
                row.name.ifBlank { row.docLabel },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // timeOfDay can return null; then no clock is shown and the name and icon stay in the
            // row.
            timeOfDay(row.enteredAt, ChileTime.ZONE)?.let { clock ->
                Text(clock, style = MaterialTheme.typography.titleMedium)
            }
            StatusIcon(row.stage.mark())
        }

        // El documento registrado; se muestra aunque ya haya nombre.
        DocLineText(EntryGaps.of(row.docType, row.docNumber), Modifier.testTag("rut-$key"))

        // Estado, tipo y destino.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only Left and Closed get a time next to the state; Inside, AutoClosed and the rest
            // show only the words. A Left visit whose exitedAt formats to "18:05" gives "Salió
            // 18:05".
            val clockOfStage = when (row.state) {
                VisitDayState.Inside -> null
                VisitDayState.Left -> row.exitedAt
                VisitDayState.Closed -> row.closedAt
                else -> null
            }?.let { timeOfDay(it, ChileTime.ZONE) }

            // listOfNotNull drops a missing clock, so the chip text has no trailing space.
            val stateText = listOfNotNull(row.state.words, clockOfStage).joinToString(" ")

            StatusChip(
                words = stateText,
                icon = when (row.state) {
                    VisitDayState.Inside -> R.drawable.ic_door_open
                    VisitDayState.Left -> R.drawable.ic_logout
                    VisitDayState.Closed, VisitDayState.AutoClosed -> R.drawable.ic_schedule
                    VisitDayState.Refused -> R.drawable.ic_close
                    VisitDayState.Voided -> R.drawable.ic_undo
                },
                tone = when (row.state) {
                    VisitDayState.Inside -> Tone.Ok
                    VisitDayState.Left -> Tone.Neutral
                    VisitDayState.Closed -> Tone.Late
                    VisitDayState.AutoClosed -> Tone.Neutral
                    VisitDayState.Refused -> Tone.Danger
                    VisitDayState.Voided -> Tone.Neutral
                },
            )

            // Delivery and ShortTermRental use fixed text here; every other kind uses its own
            // label.
            val kind = when (row.visitKind) {
                VisitKind.Delivery -> "Delivery"
                VisitKind.ShortTermRental -> "Arriendo"
                else -> row.visitKind.label
            }

            // A company that is blank after trimming counts as absent, so no empty " · " segment
            // is added.
            val company = row.company?.trim()?.takeIf { it.isNotEmpty() }

            // Parts are joined with " · ", and null unit words or plate are skipped. Kind
            // Delivery, company "Norte", no unit and no plate gives "Delivery · Norte".
            val destination = listOfNotNull(
                kind + (company?.let { " · $it" } ?: ""),
                unitWords(row.unitLabel),
                row.plate,
            ).joinToString(" · ")

            if (destination.isNotEmpty()) {
                Text(
                    destination,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }

        // Cierre automático: nadie marcó la salida.
        if (row.state == VisitDayState.AutoClosed) {
            // The notice uses the Late tone's content color, while the AutoClosed chip above uses
            // Neutral.
            val late = colors(Tone.Late)
            Text(
                "nadie marcó la salida",
                modifier = Modifier.testTag("auto-$key"),
                color = late.content,
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        // The authorizer is shown emphasized and only when one is set.
        row.authorizer?.let {
            AuthorizerText(it, strong = true, modifier = Modifier.testTag("autorizo-$key"))
        }
    }
}

/**
 * Local rows show as queued and Attention rows show as unconfirmed. The `when` has no else branch,
 * so each new porter stage needs its own case.
 */
internal fun PorterSyncStage.mark(): SyncStage = when (this) {
    PorterSyncStage.Local -> SyncStage.Queued
    PorterSyncStage.Sending -> SyncStage.Sending
    PorterSyncStage.Confirmed -> SyncStage.Confirmed
    PorterSyncStage.Attention -> SyncStage.Unconfirmed
}


/** The words of a day row's state chip. */
private val VisitDayState.words: String
    get() = when (this) {
        VisitDayState.Inside -> "Dentro"
        VisitDayState.Left -> "Salió"
        VisitDayState.Closed -> "Cerrada"
        VisitDayState.AutoClosed -> "Cierre automático"
        VisitDayState.Refused -> "No ingresó"
        VisitDayState.Voided -> "Anulada"
    }
