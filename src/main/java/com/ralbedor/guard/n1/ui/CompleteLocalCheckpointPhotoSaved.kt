/*
 * Hands a captured checkpoint photo to the view model's photo queue for the item's event, site and
 * account.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.outbox.CheckpointOutboxItem
import com.ralbedor.guard.n1.patrol.PatrolRoute

// True when the photo was queued without an error.
internal suspend fun completeLocalCheckpointPhotoSaved(
    model: DutyViewModel,
    photo: CapturedPhoto,
    item: CheckpointOutboxItem,
    route: PatrolRoute,
): Boolean = runCatching {
    // Any exception thrown here yields false instead of propagating.
    model.queuePhoto(
        photo,
        item.clientEventId,
        route.siteId,
        item.accountId,
    )
}.isSuccess
