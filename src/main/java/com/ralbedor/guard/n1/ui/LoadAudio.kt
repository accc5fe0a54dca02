package com.ralbedor.guard.n1.ui

import android.app.Application
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.threads.ThreadRef
import java.io.File

/** Returns the cached voice file for [mediaId], downloading it into the app cache when missing. */
suspend fun ThreadsViewModel.loadAudio(ref: ThreadRef, mediaId: String): File? {
    val dir = getApplication<Application>().cacheDir
    // Only letters, digits and hyphens are kept, so mediaId cannot add separators or dots to the
    // cache file name.
    val safe = mediaId.filter { it.isLetterOrDigit() || it == '-' }
    val file = File(dir, "voice-play-$safe.m4a")
    // A zero-length file counts as missing and is downloaded again.
    if (file.isFile && file.length() > 0) return file
    val r = api.threadMediaBytes(ref.path, mediaId)
    val bytes = (r as? ApiResult.Ok)?.value ?: return null
    file.writeBytes(bytes)
    return file
}
