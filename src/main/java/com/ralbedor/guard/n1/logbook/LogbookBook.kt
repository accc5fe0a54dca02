package com.ralbedor.guard.n1.logbook

import com.ralbedor.guard.n1.api.LogbookDayIncidentDto
import com.ralbedor.guard.n1.api.LogbookEntryDto
import com.ralbedor.guard.n1.outbox.LogbookEditEntity
import com.ralbedor.guard.n1.outbox.LogbookEventItem
import com.ralbedor.guard.n1.porter.PorterSyncStage

/**
 * The logbook's rows: the server day of one site merged with this account's queued entries,
 * entry corrections and incidents, newest first.
 */
object LogbookBook {
    fun rows(
        localEvents: List<LogbookEventItem>,
        server: List<LogbookEntryDto>,
        accountId: String,
        siteId: String,
        localEdits: List<LogbookEditEntity>,
        serverIncidents: List<LogbookDayIncidentDto>,
        queuedIncidents: List<LogbookQueuedIncident>,
    ): List<LogbookRow> {
        // A blank account owns nothing queued.
        val mine = localEvents.filter { accountId.isNotBlank() && it.accountId == accountId && it.siteId == siteId }
        // A queued entry the server lists shows once, as the server's row under the queued key,
        // so notes queued against that key stay with it.
        val localKeyOf = mine.mapNotNull { e -> e.serverEntryId?.let { it to e.clientEventId } }.toMap()
        val edits = localEdits
            .filter { accountId.isNotBlank() && it.accountId == accountId }
            .associateBy { it.serverEntryId }
        val serverIds = server.filter { it.siteId == siteId }.map { it.id }.toSet()

        val serverRows = server.filter { it.siteId == siteId }.map { entry ->
            val edit = edits[entry.id]
            val closed = entry.closedAt != null || entry.status == "closed"
            LogbookRow(
                key = localKeyOf[entry.id] ?: entry.id,
                title = edit?.title ?: entry.title,
                body = edit?.body ?: entry.body,
                typeLabel = entry.entryType,
                capturedAt = entry.capturedAt,
                guardName = entry.guardName,
                photoCount = entry.attachments.size,
                // A queued correction shows its own stage until the server has it.
                stage = edit?.let { PorterSyncStage.fromStorage(it.syncState) } ?: PorterSyncStage.Confirmed,
                closed = closed,
                serverEntryId = entry.id,
                canAddNote = !closed,
                photoIds = entry.attachments.map { it.mediaId },
                dutySessionId = entry.dutySessionId,
            )
        }
        val localRows = mine.filter { it.serverEntryId == null || it.serverEntryId !in serverIds }.map { e ->
            LogbookRow(
                key = e.clientEventId,
                title = e.title,
                body = e.body,
                typeLabel = e.entryType,
                capturedAt = e.capturedAt,
                guardName = null,
                photoCount = e.photos.size,
                stage = PorterSyncStage.fromStorage(e.syncState),
                closed = false,
                serverEntryId = e.serverEntryId,
                canAddNote = true,
                dutySessionId = e.dutySessionId,
                heldForShiftId = e.heldForShiftId,
            )
        }
        val serverIncidentIds = serverIncidents.mapNotNull { it.clientEventId }.toSet()
        val incidentRows = serverIncidents.map { inc ->
            LogbookRow(
                key = inc.clientEventId ?: inc.id,
                title = inc.title,
                body = inc.notes,
                typeLabel = inc.typeLabel ?: "Incidente",
                capturedAt = inc.capturedAt,
                guardName = inc.guardName,
                photoCount = 0,
                stage = PorterSyncStage.Confirmed,
                closed = inc.status != "open",
            )
        }
        val queuedRows = queuedIncidents
            .filter { it.siteId == siteId && it.clientEventId !in serverIncidentIds }
            .map { inc ->
                LogbookRow(
                    key = inc.clientEventId,
                    title = inc.title,
                    body = inc.notes,
                    typeLabel = inc.typeLabel,
                    capturedAt = inc.capturedAt,
                    guardName = null,
                    photoCount = 0,
                    stage = inc.stage,
                    closed = false,
                )
            }
        // ISO-8601 times of one offset sort as text in time order.
        return (serverRows + localRows + incidentRows + queuedRows).sortedByDescending { it.capturedAt }
    }
}
