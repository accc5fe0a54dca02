package com.ralbedor.guard.n1.outbox

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException

import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.evidence.EvidenceEncoder
import com.ralbedor.guard.n1.evidence.PhotoStore

/** Base64 of the first held photo, or null when none is readable (a failing row is skipped). */
suspend fun readFirstPhotoBase64(context: Context, rows: List<MediaOutboxEntity>): String? {
    val store = PhotoStore(context)
    for (m in rows) {
        // Any read or encode failure other than cancellation becomes null and moves on, so one bad row never hides later
        // photos.
        val encoded = runCatching {
            EvidenceEncoder.incidentPhotoBase64(
                store.read(CapturedPhoto(m.localFilePath, m.sha256, m.capturedAtEpochMs, 0L))
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: continue
        return encoded
    }
    // Reached when rows is empty or every row failed.
    return null
}
