/*
 * Holds one logbook-day incident; only id, title and capturedAt are required, and any other
 * missing field takes its declared default.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class LogbookDayIncidentDto(
    val id: String,
    val clientEventId: String? = null,
    val title: String,
    val notes: String = "",
    val typeLabel: String? = null,
    val status: String = "open",
    val guardName: String? = null,
    val capturedAt: String,
)
