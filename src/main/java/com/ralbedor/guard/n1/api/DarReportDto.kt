/*
 * Holds one session's report in the form kotlinx.serialization decodes, with clock-in and
 * clock-out details, per-kind counts and raw JSON lists.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Only sessionId and siteId lack defaults, so they are the only keys decoding requires. Timestamps
 * stay unparsed strings, and postOrderAcks and events stay untyped JsonElement lists.
 */
@Serializable
data class DarReportDto(
    val sessionId: String,
    val siteId: String,
    val siteName: String? = null,
    val guardId: String? = null,
    val clockInAt: String? = null,
    val clockOutAt: String? = null,
    val active: Boolean = false,
    val clockInLat: Double? = null,
    val clockInLng: Double? = null,
    val overrideReason: String? = null,
    val clockInSource: String? = null,
    val clockOutSource: String? = null,
    val handover: DarHandoverDto? = null,
    val positionCount: Int = 0,
    val checkpointCount: Int = 0,
    val incidentCount: Int = 0,
    val sosCount: Int = 0,
    val logbookCount: Int = 0,
    val postOrderAcks: List<kotlinx.serialization.json.JsonElement> = emptyList(),
    val events: List<kotlinx.serialization.json.JsonElement> = emptyList(),
    val generatedAt: String? = null,
    val text: String? = null,
    val csvUrl: String? = null,
)
