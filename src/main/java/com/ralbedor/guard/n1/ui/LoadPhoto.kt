package com.ralbedor.guard.n1.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.ralbedor.guard.n1.threads.ThreadPhotos
import com.ralbedor.guard.n1.threads.ThreadRef

/** Loads one thread photo as an image bitmap, or null when it can't be loaded. */
suspend fun ThreadsViewModel.loadPhoto(ref: ThreadRef, mediaId: String): ImageBitmap? =
    runCatching {
        // Any exception from loading or converting becomes null, so callers only see a missing
        // photo.
        ThreadPhotos.load(api, ref, mediaId)?.asImageBitmap()
    }.getOrNull()
