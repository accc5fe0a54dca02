/*
 * Serializable record of one logbook note; every field is required except authorName, which
 * becomes null when absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class LogbookNoteDto(
    val id: String,
    val entryId: String,
    val authorId: String,
    val authorName: String? = null,
    val kind: String,
    val body: String,
    val occurredAt: String,
    val receivedAt: String,
)
