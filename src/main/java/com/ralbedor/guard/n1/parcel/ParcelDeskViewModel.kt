package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.api.ParcelDto
import java.time.Duration

/**
 * A fixed span of 24 hours, which Duration holds as 86,400 seconds.
 */
val RECENT_WINDOW: Duration = Duration.ofHours(24)

// Maps the API's parcel (and its optional notice) onto the local server row.
fun ParcelDto.toDomain(): ParcelServerRow = ParcelServerRow(
    id, siteId, unitId, unitLabel, carrier, tracking, photoMediaId, receivedBy,
    receivedAt, receivedReceivedAt, status, collectedBy, collectorName, collectedAt, collectedReceivedAt,
    courierName, courierRut, courierCompany, courierCompanyOther, courierRefused, labelRecipientName,
    matchedPersonName,
    notice?.let { ParcelNoticeDto(it.id, it.channel, it.queuedAt, it.deliveredAt, it.readAt, it.failedReason) },
    voidedAt,
)
