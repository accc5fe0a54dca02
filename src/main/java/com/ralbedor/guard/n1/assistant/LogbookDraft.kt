package com.ralbedor.guard.n1.assistant

/** A logbook entry the server drafted but did not write — waiting on the guard. */
data class LogbookDraft(
    val proposalId: String,
    val field: String,
    val text: String)
