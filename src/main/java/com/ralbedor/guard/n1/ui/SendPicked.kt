package com.ralbedor.guard.n1.ui

import android.app.Application
import android.net.Uri
import com.ralbedor.guard.n1.threads.ThreadRef

// Stages the picked image off the main thread (pickedPhotoFrom), then hands
// it to sendPhoto; an unreadable image is reported through [blocked].
internal suspend fun ThreadsViewModel.sendPickedPhoto(
    ref: ThreadRef, duty: ThreadDuty, app: Application, uri: Uri,
) {
    val photo = pickedPhotoFrom(app, uri)
    // Null covers every read, encode or store failure; one message reports them all.
    if (photo == null) blocked.value = "Foto ilegible" else sendPhoto(ref, photo, duty)
}
