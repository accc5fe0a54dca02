/*
 * Serializable request body for creating a note, holding a client event id, kind, text and
 * occurrence time.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class LogbookNoteCreateRequest(
    val clientEventId: String,
    val kind: String,
    val body: String,
    val occurredAt: String,
)
