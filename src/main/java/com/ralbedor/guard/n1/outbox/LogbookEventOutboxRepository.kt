package com.ralbedor.guard.n1.outbox

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The logbook outbox. [photoFile] finds a captured photo by id, [deletePhoto] drops it once it is
 * no longer needed, and [cacheDir] holds the copies made for upload.
 */
class LogbookEventOutboxRepository(
    val dao: LogbookEventDao,
    val photoFile: (String) -> File?,
    val deletePhoto: (String) -> Unit,
    val cacheDir: File,
) {
    /** Queues [item]; false when the same clientEventId was already queued. */
    suspend fun insertIgnore(item: LogbookEventItem): Boolean = dao.insert(item.toEntity()) != -1L

    suspend fun pending(accountId: String): List<LogbookEventItem> = dao.pending(accountId).map { it.toItem() }
}

/**
 * The row form of an item. The last photo goes into the photo columns and the others into
 * morePhotos, so [LogbookEventEntity.toItem] gives the photos back in the same order.
 */
fun LogbookEventItem.toEntity(): LogbookEventEntity {
    val last = photos.lastOrNull()
    return LogbookEventEntity(
        clientEventId = clientEventId,
        accountId = accountId,
        siteId = siteId,
        dutySessionId = dutySessionId,
        entryType = entryType,
        title = title,
        body = body,
        capturedAt = capturedAt,
        createdAtEpochMs = createdAtEpochMs,
        photoPath = last?.path,
        photoSha256 = last?.sha256,
        photoSizeBytes = last?.sizeBytes,
        clientMediaId = last?.clientMediaId,
        mediaId = last?.mediaId,
        serverEntryId = serverEntryId,
        syncState = syncState,
        attempts = attempts,
        lastError = lastError,
        heldForShiftId = heldForShiftId,
        morePhotos = Json.encodeToString(ListSerializer(LogbookQueuedPhoto.serializer()), photos.dropLast(1)),
    )
}
