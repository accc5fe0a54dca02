/*
 * Serializable wrapper around a list of notes; a missing notes field decodes as an empty list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class LogbookNotesResponse(
    val notes: List<LogbookNoteDto> = emptyList(),
)
