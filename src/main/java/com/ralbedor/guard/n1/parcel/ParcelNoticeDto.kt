/*
 * Holds one parcel notice on a channel, with queue time; delivery, read and failure fields may be
 * null.
 */
package com.ralbedor.guard.n1.parcel

data class ParcelNoticeDto(
    val id: String,
    val channel: String,
    val queuedAt: String,
    val deliveredAt: String?,
    val readAt: String?,
    val failedReason: String?,
)
