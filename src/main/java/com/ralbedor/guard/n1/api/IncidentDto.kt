/*
 * Holds one incident as a serializable data class, with its site, severity, position, photo and
 * media attachments, payload and status.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding and take the default, such as status "open";
 * id, siteId, severity, kind and title have no default, so decoding fails without them.
 */
@Serializable
data class IncidentDto(
    val id: String,
    val siteId: String,
    val siteName: String? = null,
    val dutySessionId: String? = null,
    val severity: String,
    val kind: String,
    val title: String,
    val notes: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val photoUrl: String? = null,
    val photoBase64: String? = null,
    val photoAttached: Boolean = false,
    val media: List<MediaAttachmentDto> = emptyList(),
    val nfcOrQrPayload: String? = null,
    val status: String = "open",
    val guardId: String? = null,
    val typeKey: String? = null,
    val typeLabel: String? = null,
    val createdAt: String? = null
)
