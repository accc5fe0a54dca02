package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

import com.ralbedor.guard.n1.parcel.ParcelDeskGroup
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.SyncStage

@Composable
internal fun ColumnScope.DeskGroupRowContent(group: ParcelDeskGroup, warn: Color) {
        // The first parcel that has a recipient line supplies both the line and its unmatched
        // flag. Parcels without a line are skipped, and with none the "Para" row is left out.
        val recipient = group.parcels.firstNotNullOfOrNull { it.recipientLine?.to(it.recipientUnmatched) }
        if (recipient != null) {
            val (line, unmatched) = recipient
            Text("Para: $line", color = if (unmatched) warn else MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
        }
        // Only the first refused parcel is read. If it has no courier line, nothing shows even
        // when a later refused parcel has one.
        val refusal = group.parcels.firstOrNull { it.courierRefused }?.courierLine
        if (refusal != null) Text(refusal, color = warn, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
        // Marks combine each parcel's receive stage with whether the resident read it. An empty
        // group, or one with no mark in the list below, falls back to Seen.
        val marks = group.parcels.map { asMark(it.receiveStage, it.residentRead) }
        // The first stage of this priority order that any parcel is in wins
        val stage = listOf(SyncStage.Unconfirmed, SyncStage.Queued, SyncStage.Sending, SyncStage.Confirmed).firstOrNull { it in marks } ?: SyncStage.Seen
        StatusIcon(stage, size = GuardSize.iconSmall)
}

/** Traduce la etapa de sincronización del paquete a la de la UI; [scanned]: the resident read it. */
fun asMark(stage: PorterSyncStage, scanned: Boolean): SyncStage = when (stage) {
    PorterSyncStage.Local -> SyncStage.Queued
    PorterSyncStage.Sending -> SyncStage.Sending
    // A confirmed parcel shows as seen only once the resident read it.
    PorterSyncStage.Confirmed -> if (scanned) SyncStage.Seen else SyncStage.Confirmed
    PorterSyncStage.Attention -> SyncStage.Unconfirmed
}
