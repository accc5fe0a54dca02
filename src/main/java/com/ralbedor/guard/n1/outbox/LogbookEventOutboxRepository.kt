package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.LogbookCreateRequest
import com.ralbedor.guard.n1.api.LogbookMediaRegisterRequest
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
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
    /**
     * Sealed, so a when over photo outcomes must handle Done, Failed and FileGone.
     */
    sealed interface PhotoStep {
        /** The photo step succeeded; mediaId identifies the uploaded media. */
        data class Done(val mediaId: String) : PhotoStep

        /** The photo step failed with the given status and message. */
        data class Failed(val status: Int, val message: String) : PhotoStep

        /** The photo's source file no longer exists. */
        data object FileGone : PhotoStep
    }

    /** Queues [item]; false when the same clientEventId was already queued. */
    suspend fun insertIgnore(item: LogbookEventItem): Boolean = dao.insert(item.toEntity()) != -1L

    suspend fun pending(accountId: String): List<LogbookEventItem> = dao.pending(accountId).map { it.toItem() }

    /**
     * Sends the account's flushable entries ([LogbookEventOutboxLogic.flushable]): first each photo
     * without a server id is uploaded (a photo whose file is gone is left out), then the entry is
     * created with the photos' media ids. A sent entry stays as CONFIRMED with its server id, so
     * notes queued for it can find it. A transient failure stays PENDING and counts as retryable;
     * a 401 stays PENDING and ends the pass; any other refusal moves the entry to ATTENTION.
     */
    suspend fun flush(client: GuardApiClient, accountId: String): CheckpointOutboxRepository.FlushResult {
        var attempted = 0
        var succeeded = 0
        var retryable = 0
        val errors = mutableListOf<String>()
        for (queued in LogbookEventOutboxLogic.flushable(pending(accountId), accountId)) {
            attempted++
            var item = queued
            var failure: PhotoStep.Failed? = null
            for (photo in queued.photos) {
                if (photo.mediaId != null) continue
                when (val step = upload(client, item, photo)) {
                    is PhotoStep.Done -> {
                        item = item.copy(photos = item.photos.map { if (it == photo) photo.copy(path = null, mediaId = step.mediaId) else it })
                        dao.update(item.toEntity())
                        photo.path?.let(deletePhoto)
                    }
                    PhotoStep.FileGone -> {
                        item = item.copy(photos = item.photos - photo)
                        dao.update(item.toEntity())
                    }
                    is PhotoStep.Failed -> failure = step
                }
                if (failure != null) break
            }
            val mediaIds = item.photos.mapNotNull { it.mediaId }
            val result = failure?.let { ApiResult.Err(it.status, it.message) } ?: client.createLogbookEntry(
                LogbookCreateRequest(
                    clientEventId = item.clientEventId,
                    dutySessionId = item.dutySessionId,
                    entryType = item.entryType,
                    title = item.title,
                    body = item.body,
                    mediaIds = mediaIds.ifEmpty { null },
                    capturedAt = item.capturedAt,
                ),
            )
            when (result) {
                is ApiResult.Ok -> {
                    dao.update(item.copy(serverEntryId = result.value.id, syncState = "CONFIRMED", lastError = null).toEntity())
                    succeeded++
                }
                is ApiResult.Err -> {
                    val status = result.status
                    val error = "$status ${result.message}"
                    errors += "${item.clientEventId}: $error"
                    val transient = isTransient(status)
                    if (transient) retryable++
                    val state = if (transient || status == 401) "PENDING" else "ATTENTION"
                    dao.update(item.copy(syncState = state, attempts = item.attempts + 1, lastError = error).toEntity())
                    if (status == 401) break
                }
            }
        }
        return CheckpointOutboxRepository.FlushResult(attempted, succeeded, retryable, errors)
    }

    /** Registers, uploads and completes one photo from a copy made in [cacheDir]. */
    private suspend fun upload(client: GuardApiClient, item: LogbookEventItem, photo: LogbookQueuedPhoto): PhotoStep {
        val source = photo.path?.let(photoFile)?.takeIf { it.isFile } ?: return PhotoStep.FileGone
        val copy = File.createTempFile("logbook-upload-", ".jpg", cacheDir)
        try {
            source.copyTo(copy, overwrite = true)
            val bytes = copy.readBytes()
            val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            val registered = client.registerLogbookMedia(
                LogbookMediaRegisterRequest(bytes.size.toLong(), item.siteId, photo.clientMediaId, sha256, item.capturedAt),
            )
            val media = when (registered) {
                is ApiResult.Ok -> registered.value
                is ApiResult.Err -> return PhotoStep.Failed(registered.status, registered.message)
            }
            if (media.status == "stored") return PhotoStep.Done(media.mediaId)
            val uploadUrl = media.uploadUrl ?: return PhotoStep.Failed(-1, "server sent no upload URL")
            (client.uploadMedia(uploadUrl, copy, "image/jpeg") as? ApiResult.Err)?.let { return PhotoStep.Failed(it.status, it.message) }
            return when (val completed = client.completeMedia(media.mediaId)) {
                is ApiResult.Ok -> if (completed.value.status == "stored") PhotoStep.Done(media.mediaId) else PhotoStep.Failed(-1, "media ${completed.value.status}")
                is ApiResult.Err -> PhotoStep.Failed(completed.status, completed.message)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return PhotoStep.Failed(-1, e.message ?: e.javaClass.simpleName)
        } finally {
            copy.delete()
        }
    }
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
