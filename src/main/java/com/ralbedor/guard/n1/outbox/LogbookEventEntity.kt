/*
 * Defines the stored row of the logbook event queue and converts it to a LogbookEventItem. The
 * conversion merges the single-photo columns and the JSON list in morePhotos into one photos list.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Entity(tableName = "logbook_event_outbox")
data class LogbookEventEntity(
    @PrimaryKey val clientEventId: String,
    val accountId: String,
    val siteId: String,
    val dutySessionId: String?,
    val entryType: String,
    val title: String,
    val body: String,
    val capturedAt: String,
    val createdAtEpochMs: Long,
    // One queued photo (null when there is none); further photos are in morePhotos.
    val photoPath: String?,
    val photoSha256: String?,
    val photoSizeBytes: Long?,
    val clientMediaId: String?,
    val mediaId: String?,
    val serverEntryId: String?,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
    val heldForShiftId: String?,
    // Further photos, serialized as a JSON list of LogbookQueuedPhoto.
    val morePhotos: String,
) {
    /** Projection to the client event model; the photo columns are appended after morePhotos. */
    fun toItem(): LogbookEventItem {
        // The column photo counts only when clientMediaId is non-blank, so with clientMediaId ""
        // it is dropped even if photoPath is set. Path, hash, size and mediaId may each still be
        // null.
        val first = clientMediaId?.takeIf { it.isNotBlank() }?.let {
            LogbookQueuedPhoto(
                path = photoPath,
                sha256 = photoSha256,
                sizeBytes = photoSizeBytes,
                clientMediaId = it,
                mediaId = mediaId,
            )
        }
        // Json.decodeFromString throws on text that is not a valid list, so morePhotos must hold
        // at least "[]". Example: two photos in morePhotos plus a column photo give three, with
        // the column photo last.
        val allPhotos = Json.decodeFromString(ListSerializer(LogbookQueuedPhoto.serializer()), morePhotos) +
            listOfNotNull(first)
        // All other fields are copied one to one; only the photo columns and morePhotos are folded
        // into photos.
        return LogbookEventItem(
            clientEventId = clientEventId,
            accountId = accountId,
            siteId = siteId,
            dutySessionId = dutySessionId,
            entryType = entryType,
            title = title,
            body = body,
            capturedAt = capturedAt,
            createdAtEpochMs = createdAtEpochMs,
            photos = allPhotos,
            serverEntryId = serverEntryId,
            syncState = syncState,
            attempts = attempts,
            lastError = lastError,
            heldForShiftId = heldForShiftId,
        )
    }
}
