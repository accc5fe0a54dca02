package com.ralbedor.guard.n1.evidence

import com.ralbedor.guard.n1.time.ChileTime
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
    companion object {
        /**
         * Day first, 24-hour, to the minute; the zone is not printed, so readers must know [zone].
         */
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")
    }
}
