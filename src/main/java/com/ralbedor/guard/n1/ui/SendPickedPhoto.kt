package com.ralbedor.guard.n1.ui

import android.app.Application
import android.net.Uri
import com.ralbedor.guard.n1.evidence.EvidenceEncoder
import com.ralbedor.guard.n1.evidence.PhotoStore
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Whole stage off the main thread: copy + jpegFile + store + temp delete.
// Null means the picked file could not be read; the caller reports that
// through [ThreadsViewModel.blocked].
internal suspend fun pickedPhotoFrom(app: Application, uri: Uri) =
    withContext(Dispatchers.IO) {
        // Created before the try, so a failure here propagates instead of becoming null.
        val tmp = File.createTempFile("picked-", ".img", app.cacheDir)
        try {
            app.contentResolver.openInputStream(uri)?.use { inp ->
                FileOutputStream(tmp).use { out -> inp.copyTo(out) }
            }
            val bytes = EvidenceEncoder.jpegFile(tmp)
            bytes?.let { PhotoStore(app).save(System.currentTimeMillis(), it) }
        } catch (e: Exception) {
            // Read, encode and store errors all end as null, the same as a null encode.
            null
        } finally {
            // The temp copy is removed on success and failure alike.
            tmp.delete()
        }
    }
