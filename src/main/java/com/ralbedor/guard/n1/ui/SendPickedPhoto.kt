package com.ralbedor.guard.n1.ui

import android.app.Application
import android.net.Uri
import android.graphics.Bitmap
import com.ralbedor.guard.n1.evidence.JPEG_QUALITY
import com.ralbedor.guard.n1.evidence.uprightBitmap
import java.io.ByteArrayOutputStream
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
            // Re-encoded upright as JPEG, at most 1600 px on its longer side; null when no image.
            val bytes = uprightBitmap(tmp.readBytes(), 1600)?.let { bitmap ->
                ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }.toByteArray()
            }
            bytes?.let { PhotoStore(app).save(System.currentTimeMillis(), it) }
        } catch (e: Exception) {
            // Read, encode and store errors all end as null, the same as a null encode.
            null
        } finally {
            // The temp copy is removed on success and failure alike.
            tmp.delete()
        }
    }
