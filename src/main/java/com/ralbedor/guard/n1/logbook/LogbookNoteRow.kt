/*
 * Describes one Logbook note row for display, including its optional author and sync stage.
 */
package com.ralbedor.guard.n1.logbook

import com.ralbedor.guard.n1.porter.PorterSyncStage

data class LogbookNoteRow(
    val key: String,
    val kind: LogbookNoteKind,
    val body: String,
    val occurredAt: String,
    val authorName: String?,
    val stage: PorterSyncStage,
)
