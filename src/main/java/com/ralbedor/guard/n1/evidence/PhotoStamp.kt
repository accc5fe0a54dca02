package com.ralbedor.guard.n1.evidence

import android.graphics.Bitmap
import com.ralbedor.guard.n1.time.ChileTime
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Metadata stamped onto a photo.
 *
 * @property epochMs the UTC instant the text reports, as epoch milliseconds.
 * @property zone used to render the instant.
 * @property place optional place line, or null.
 */
data class PhotoStamp(
    val epochMs: Long,
    val zone: ZoneId = ChileTime.ZONE,
    val place: String? = null,
) {
    /**
     * Draws this stamp onto the photo in [file], which is rewritten upright as a JPEG. Throws when
     * the file holds no image.
     */
    fun applyTo(file: File) {
        val upright = uprightBitmap(file.readBytes(), Int.MAX_VALUE) ?: error("unreadable photo")
        val stamped = PhotoStamper.INSTANCE.stamp(upright, this)
        file.outputStream().use { stamped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
    }

    companion object {
        /**
         * Day first, 24-hour, to the minute; the zone is not printed, so readers must know [zone].
         */
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")
    }
}
