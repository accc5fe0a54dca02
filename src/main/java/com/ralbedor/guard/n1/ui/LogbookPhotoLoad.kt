package com.ralbedor.guard.n1.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.ralbedor.guard.n1.logbook.LogbookPhotos

/**
 * Loads a logbook photo as an [ImageBitmap]: the thumbnail when `thumb` is true, the full photo when it
 * is not. Returns null when there is no photo or the load throws.
 */
internal suspend fun DutyViewModel.loadLogbookPhoto(mediaId: String, thumb: Boolean): ImageBitmap? = runCatching {
    // runCatching turns a failed load or decode into null, just like a missing photo.
    LogbookPhotos.load(api, mediaId, thumb)?.asImageBitmap()
}.getOrNull()
