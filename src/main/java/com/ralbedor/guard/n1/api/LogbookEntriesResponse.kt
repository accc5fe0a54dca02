/*
 * Pairs logbook entries with incidents; either list, if missing, decodes as empty rather than
 * failing.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class LogbookEntriesResponse(
    val entries: List<LogbookEntryDto> = emptyList(),
    val incidents: List<LogbookDayIncidentDto> = emptyList(),
)
