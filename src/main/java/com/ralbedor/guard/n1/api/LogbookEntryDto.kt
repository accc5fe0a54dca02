/*
 * Carries one logbook entry and its attachments as a kotlinx.serialization record, with timestamps
 * kept as unparsed strings.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input; attachments then become an empty list.
 */
@Serializable
data class LogbookEntryDto(
    val id: String,
    val siteId: String,
    val dutySessionId: String? = null,
    val guardId: String,
    val guardName: String? = null,
    val entryType: String,
    val title: String,
    val body: String,
    val capturedAt: String,
    val receivedAt: String,
    val status: String,
    val closedAt: String? = null,
    val incidentId: String? = null,
    val attachments: List<LogbookAttachmentDto> = emptyList(),
)
