package com.ralbedor.guard.n1.outbox

import java.io.File
import java.util.concurrent.CancellationException

/**
 * Drains the account's media outbox through [transport]: each travelling photo is registered
 * (again once its upload link has expired at [nowEpochMs]), uploaded and completed; a stored photo
 * whose owner has reached the server is attached at its link path. A permanent refusal (or a
 * photo whose file is gone) moves the row to `attention`; a refused upload link sends it back to
 * be registered; any other failure keeps the row and counts as retryable.
 */
internal suspend fun MediaOutboxRepository.flush(
    accountId: String,
    transport: GuardMediaTransport,
    nowEpochMs: Long,
): MediaOutboxRepository.FlushResult {
    var attempted = 0
    var succeeded = 0
    var retryable = 0
    val errors = mutableListOf<Throwable>()
    for (row in dao.pending(accountId)) {
        val travelling = row.state in MediaOutboxRepositoryKt.TRAVELLING
        if (!travelling && !(row.state == "stored" && row.linkPath != null)) continue
        attempted++
        var current = row
        try {
            if (travelling) {
                val file = File(row.localFilePath)
                if (!file.isFile) throw MediaRejectedException("photo file is gone")
                val linkExpired = (current.uploadUrlExpiresAtEpochMs ?: Long.MAX_VALUE) <= nowEpochMs
                if (current.mediaId == null || current.state == "saved" || (current.state == "registered" && linkExpired)) {
                    val registration = transport.register(current)
                    current = current.copy(
                        mediaId = registration.mediaId,
                        uploadUrl = registration.uploadUrl,
                        uploadUrlExpiresAtEpochMs = registration.uploadUrlExpiresAtEpochMs,
                        state = if (registration.alreadyStored) "stored" else "registered",
                    )
                    dao.update(current)
                }
                if (current.state == "registered" || current.state == "uploading") {
                    transport.upload(checkNotNull(current.uploadUrl), file, current.mimeType)
                    current = current.copy(state = "uploaded")
                    dao.update(current)
                }
                if (current.state == "uploaded") {
                    // A complete the server answers with media_upload_missing uploads again on the
                    // next pass.
                    current = if (transport.complete(checkNotNull(current.mediaId))) {
                        current.copy(state = "stored", uploadUrl = null, lastError = null)
                    } else {
                        current.copy(state = "registered", attempts = current.attempts + 1)
                    }
                    dao.update(current)
                }
            }
            val linkPath = current.linkPath
            val mediaId = current.mediaId
            if (current.state == "stored" && linkPath != null && mediaId != null) {
                transport.attach(linkPath, listOf(mediaId))
                dao.markLinked(accountId, listOf(mediaId))
            }
            if (current.state == "stored") succeeded++ else retryable++
        } catch (e: CancellationException) {
            throw e
        } catch (e: MediaRejectedException) {
            errors += e
            dao.update(current.copy(state = "attention", attempts = current.attempts + 1, lastError = e.message))
        } catch (e: MediaUploadLinkRefusedException) {
            errors += e
            retryable++
            dao.update(current.copy(state = "saved", uploadUrl = null, uploadUrlExpiresAtEpochMs = null, attempts = current.attempts + 1, lastError = e.message))
        } catch (e: Exception) {
            errors += e
            retryable++
            dao.update(current.copy(attempts = current.attempts + 1, lastError = e.message))
        }
    }
    return MediaOutboxRepository.FlushResult(attempted, succeeded, retryable, errors)
}
