package com.ralbedor.guard.n1.parcel

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import com.ralbedor.guard.n1.outbox.ParcelEventItem
import com.ralbedor.guard.n1.porter.PorterInsideRow
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.StayClock
import com.ralbedor.guard.n1.porter.VisitDeadline
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import java.time.Instant
import java.time.OffsetDateTime

/**
 * The parcel book: the place where a parcel's current state is read.
 *  - [deskGroups]: the pending parcels grouped into one card per unit;
 *  - [resolveParcel]: a card key back to the parcel actually being acted on
 *    (for local keys the latest receive event wins).
 */
object ParcelBook {

    /** The parcel a card key points at. */
    data class ParcelRef(
        val parcelLocalId: String?,
        val serverParcelId: String?,
        val unitId: String,
        val unitLabel: String?,
        val carrier: String,
        val tracking: String?,
    )

    /**
     * Uncollected pending rows grouped by unit id, or by unit label when the id is
     * missing or blank.
     */
    @JvmStatic
    fun deskGroups(pending: List<ParcelPendingRow>): List<ParcelDeskGroup> =
        pending
            .filter { it.collectStage == null }
            .groupBy { row -> row.unitId?.takeUnless { it.isBlank() } ?: row.unitLabel ?: "" }
            .map { (key, rows) ->
                ParcelDeskGroup(
                    key,
                    rows.first().unitLabel,
                    rows.first().unitId,
                    rows.sortedByDescending { instantOf(it.capturedAt) },
                )
            }
            .sortedByDescending { it.parcels.size }

    /** The courier whose wire name matches, or null. */
    @JvmStatic
    fun fromWire(wire: String?): CourierCompany? =
        CourierCompany.entries.firstOrNull { it.wire == wire }

    /** Epoch millis of an ISO offset timestamp; 0 when it can't be parsed. */
    @JvmStatic
    fun instantOf(iso: String?): Long =
        runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrDefault(0L)

    /**
     * A "server:" key resolves against the server parcels at the desk; any other key is a
     * local parcel id and resolves to its most recently created receive event.
     */
    @JvmStatic
    fun resolveParcel(
        key: String,
        events: List<ParcelEventItem>,
        serverAtDesk: List<ParcelServerRow>,
    ): ParcelRef? {
        // Keys built as "server:" plus a server parcel id, as handedRowSince does, take this
        // branch.
        if (key.startsWith("server:")) {
            val serverId = key.removePrefix("server:")
            // A server id no longer at the desk resolves to null, even when local events still
            // name it.
            val row = serverAtDesk.firstOrNull { it.id == serverId } ?: return null
            // The first event carrying this server id supplies the local id; null when no event
            // has one.
            val localId = events.firstOrNull { it.serverParcelId == serverId }?.parcelLocalId
            return ParcelRef(localId, serverId, row.unitId, row.unitLabel, row.carrier, row.tracking)
        }
        // Only receive events count; a local id with none, or an unknown key, gives null.
        val latest = events
            .filter { it.parcelLocalId == key }
            .filter { it.isReceive() }
            .maxByOrNull { it.createdAtEpochMs }
            ?: return null
        // Unit, carrier and tracking come from that latest receive event, so a re-receive
        // overrides earlier values.
        return ParcelRef(
            latest.parcelLocalId,
            latest.serverParcelId,
            latest.unitId,
            latest.unitLabel,
            latest.carrier,
            latest.tracking,
        )
    }
}

/**
 * A collected or voided server parcel as a handed row, when it was collected or voided at
 * or after [floor]; null otherwise. Voids carry a blank collector.
 */
internal fun handedRowSince(floor: Instant): (ParcelServerRow) -> ParcelHandedRow? = { parcel ->
    when (parcel.status) {
        "collected" -> parcel.collectedAt
            ?.takeUnless { ParcelBook.instantOf(it) < floor.toEpochMilli() }
            ?.let {
                // Reached only at or after floor; an unparseable time reads as 0, so it is dropped
                // whenever floor is after the epoch. A missing collector name becomes blank.
                ParcelHandedRow(
                    "server:" + parcel.id,
                    parcel.unitLabel,
                    parcel.collectorName ?: "",
                    it,
                    PorterSyncStage.Confirmed,
                    false,
                )
            }
        "voided" -> parcel.voidedAt
            ?.takeUnless { ParcelBook.instantOf(it) < floor.toEpochMilli() }
            ?.let {
                // Voids set the last flag true and always carry a blank collector name.
                ParcelHandedRow(
                    "server:" + parcel.id,
                    parcel.unitLabel,
                    "",
                    it,
                    PorterSyncStage.Confirmed,
                    true,
                )
            }
        else -> null
    }
}

/** Rows whose due time has already passed at [now]. */
internal fun overdueAt(now: Instant): (PorterInsideRow) -> Boolean = { row ->
    val dueAt = row.dueAt
    dueAt != null && VisitDeadline.clock(dueAt, now) == StayClock.Overdue
}

/** Events captured at or after [floorEpochMs]; unparseable capture times count as 0. */
internal fun capturedSince(floorEpochMs: Long): (ParcelEventItem) -> Boolean = {
    ParcelBook.instantOf(it.capturedAt) >= floorEpochMs
}

/** Deletes confirmed household edits confirmed at or before [cutoffEpochMs]. */
internal fun deleteConfirmedEditsThrough(cutoffEpochMs: Long): (SQLiteConnection) -> Unit = { connection ->
    val statement = connection.prepare(
        "DELETE FROM household_edit_outbox WHERE syncState = 'CONFIRMED' AND confirmedAtEpochMs <= ?"
    )
    try {
        // SQLite parameter indexes start at 1.
        statement.bindLong(1, cutoffEpochMs)
        // One step runs the DELETE; it returns no rows.
        statement.step()
    } finally {
        // Closed in finally so the statement is released even when binding or stepping throws.
        statement.close()
    }
}

/** Deletes resident requests created before [cutoffEpochMs]; returns the deleted count. */
internal fun deleteRequestsBefore(cutoffEpochMs: Long): (SQLiteConnection) -> Int = { connection ->
    val statement = connection.prepare("DELETE FROM resident_request_outbox WHERE createdAtEpochMs < ?")
    try {
        // Strictly before: requests created exactly at the cutoff are kept, unlike the inclusive
        // edit cleanup.
        statement.bindLong(1, cutoffEpochMs)
        statement.step()
        // Read after step and before close on the same connection, so the count reflects this
        // DELETE.
        getTotalChangedRows(connection)
    } finally {
        statement.close()
    }
}

/** A dashed rounded hairline border in [color]. */
internal fun dashedBorder(color: Color): DrawScope.() -> Unit = {
    val dash = PathEffect.dashPathEffect(floatArrayOf(GuardSpace.sm.toPx(), GuardSpace.xs.toPx()), 0f)
    val radius = GuardSpace.md.toPx()
    drawRoundRect(
        color = color,
        cornerRadius = CornerRadius(radius, radius),
        style = Stroke(width = GuardSize.hairline.toPx(), pathEffect = dash),
    )
}
