package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.evidence.CapturedPhoto

/** Where the gate's entry photos go: queued for upload with their visit, or dropped with an undone entry. */
internal interface PorterPhotos {
    suspend fun queue(photo: CapturedPhoto, visitLocalId: String, siteId: String, accountId: String)

    suspend fun discard(clientEventId: String, accountId: String)
}
