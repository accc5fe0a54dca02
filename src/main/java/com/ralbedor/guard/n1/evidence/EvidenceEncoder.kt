package com.ralbedor.guard.n1.evidence

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

/** Photos re-encoded for sending: a picked file as a report JPEG, a held photo as incident Base64. */
object EvidenceEncoder {
    /**
     * The largest JPEG an incident carries inline. The recovered build keeps no value for it; a
     * quarter megabyte keeps the incident body small on a weak signal.
     */
    const val INCIDENT_PHOTO_MAX_BYTES = 256 * 1024

    /** [file] as an upright JPEG within the report photo's size; null when it is no image. */
    fun jpegFile(file: File): ByteArray? {
        val bitmap = uprightBitmap(file.readBytes(), CaptureProfile.Report.maxDimPx) ?: return null
        return jpeg(bitmap, JPEG_QUALITY)
    }

    /**
     * [jpeg] as Base64 for an incident body: each of [EvidenceLogic.INCIDENT_PHOTO_ATTEMPTS] in
     * turn, until one fits in [INCIDENT_PHOTO_MAX_BYTES]; the last attempt when none does.
     */
    fun incidentPhotoBase64(jpeg: ByteArray): String {
        var encoded: ByteArray? = null
        for (attempt in EvidenceLogic.INCIDENT_PHOTO_ATTEMPTS) {
            val (maxDim, quality) = attempt as Pair<*, *>
            val bitmap = uprightBitmap(jpeg, maxDim as Int) ?: error("not an image")
            encoded = jpeg(bitmap, quality as Int)
            if (encoded.size <= INCIDENT_PHOTO_MAX_BYTES) break
        }
        return Base64.getEncoder().encodeToString(encoded)
    }

    private fun jpeg(bitmap: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
}
