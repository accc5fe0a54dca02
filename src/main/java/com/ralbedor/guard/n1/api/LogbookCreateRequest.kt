/*
 * Serializable body for creating a logbook entry, where clientEventId, entryType, title, body and
 * capturedAt are required, and dutySessionId, mediaId and mediaIds default to null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class LogbookCreateRequest(
    val clientEventId: String,
    val dutySessionId: String? = null,
    val entryType: String,
    val title: String,
    val body: String,
    val mediaId: String? = null,
    val mediaIds: List<String>? = null,
    val capturedAt: String,
)
